/*
 * Records the window bounds of the node it is attached to as the waveform rect of the shared coach
 * rects, keeping the other rects through copy.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class SegmentCoachWindowBoundsListener(
  private val segmentCoachRects: MutableState<SegmentAdjustmentCoachLayoutRects>
) : (LayoutCoordinates) -> Unit {
  override fun invoke(c: LayoutCoordinates) {
    segmentCoachRects.value = segmentCoachRects.value.copy(waveform = c.boundsInWindow())
  }
}
