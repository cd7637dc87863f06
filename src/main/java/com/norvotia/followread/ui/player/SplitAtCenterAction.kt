/*
 * Asks the view model to split at the center-time state's value, read at each press rather than at
 * construction, passing the fixed total duration.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal class SplitAtCenterAction(
    private val viewModel: SegmentAdjustmentViewModel,
    private val totalDurationSec: Double,
    private val timeAtCenterSecState: MutableState<Double>
) : () -> Unit {
    override fun invoke() {
        viewModel.splitAt(timeAtCenterSecState.value, totalDurationSec)
    }
}
