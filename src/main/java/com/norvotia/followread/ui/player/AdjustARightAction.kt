/*
 * Wraps the view model's adjustARight call as a no-argument function object.
 */
package com.norvotia.followread.ui.player

internal class AdjustARightAction(private val viewModel: SegmentAdjustmentViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.adjustARight()
    }
}
