/*
 * Stores the laid-out node's window bounds as the segmentRow rect of the shared coach rects,
 * copying the current value so other rects are kept.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

private class SegmentCoachBoundsListener(
  private val segmentCoachRects: MutableState<SegmentAdjustmentCoachLayoutRects>
) : (LayoutCoordinates) -> Unit {
  override fun invoke(c: LayoutCoordinates) {
    segmentCoachRects.value = segmentCoachRects.value.copy(segmentRow = c.boundsInWindow())
  }
}
