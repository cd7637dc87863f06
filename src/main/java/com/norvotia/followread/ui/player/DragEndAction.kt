/*
 * Decides, when a horizontal drag ends, whether the total distance moved far enough to step to the
 * next or previous segment.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private class DragEndAction(
    private val totalDragX: Ref.FloatRef,
    private val viewModel: FollowAlongViewModel,
    private val shouldAutoPlayOnSegmentChange: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The threshold uses the same units as the summed drag deltas: a total of 95 goes forward,
        // -95 goes back, and 60 does nothing.
        val threshold = 80f
        if (totalDragX.element > threshold) {
            // The auto-play flag is set before the segment changes, and only when it actually
            // changes.
            shouldAutoPlayOnSegmentChange.value = true
            viewModel.nextSegment()
        } else if (totalDragX.element < -threshold) {
            shouldAutoPlayOnSegmentChange.value = true
            viewModel.previousSegment()
        }
        // Cleared on every drag end so the next drag starts from zero.
        totalDragX.element = 0f
    }
}
