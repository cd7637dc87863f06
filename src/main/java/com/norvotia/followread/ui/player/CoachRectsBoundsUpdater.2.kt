package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/** 记录组件在窗口中的 bounds，供引导层使用 */
internal class CoachRectsBoundsUpdater(
    private val segmentCoachRects: MutableState<SegmentAdjustmentCoachLayoutRects>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        // Copies the current value so other recorded rects are kept; each layout pass overwrites
        // only lastMainActionRow.
        segmentCoachRects.value = segmentCoachRects.value.copy(lastMainActionRow = c.boundsInWindow())
    }
}
