/*
 * Wraps the view model's play-once-finished handler as a plain no-argument callback.
 */
package com.norvotia.followread.ui.player

internal class PlayOnceFinishedAction(
    private val viewModel: SegmentAdjustmentViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onAdjustmentModePlayOnceFinished()
    }
}
