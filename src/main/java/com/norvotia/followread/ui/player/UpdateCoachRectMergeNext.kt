/*
 * Stores the window bounds of the layout it receives as the mergeNext rectangle, assigning a
 * copied value so the other rectangles are kept and state readers see the change.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class UpdateCoachRectMergeNext(
    private val coachRectsState: MutableState<SegmentAdjustmentCoachLayoutRects>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        val state = coachRectsState
        state.value = state.value.copy(mergeNext = c.boundsInWindow())
    }
}
