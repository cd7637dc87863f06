/*
 * Passes the chosen speed string straight to the view model's setSpeed.
 */
package com.norvotia.followread.ui.player

private class SetSpeedAction(
    private val viewModel: FollowAlongViewModel
) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.setSpeed(it)
}
