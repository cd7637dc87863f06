/*
 * Invoking this calls adjustALeft on the given view model, with no arguments or result.
 */
package com.norvotia.followread.ui.player

/** Click handler that calls [SegmentAdjustmentViewModel.adjustALeft]. */
internal class AdjustLeftAction(private val viewModel: SegmentAdjustmentViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.adjustALeft()
    }
}
