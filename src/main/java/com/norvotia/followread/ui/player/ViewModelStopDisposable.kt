/*
 * Stops the view model's follow-along timing when the effect is disposed.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult

private class ViewModelStopDisposable(
    private val viewModel: FollowAlongViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopFollowAlongTiming()
    }
}
