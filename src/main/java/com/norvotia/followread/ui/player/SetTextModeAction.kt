/*
 * Passes the chosen text mode string straight to the view model's setTextMode.
 */
package com.norvotia.followread.ui.player

private class SetTextModeAction(
    private val viewModel: FollowAlongViewModel
) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.setTextMode(it)
}
