package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/** 仅第一句时记录其 bounds，供引导层使用 */
internal class IndexedCoachRectsUpdater(
    private val index: Int,
    private val segmentCoachRects: MutableState<SegmentAdjustmentCoachLayoutRects>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        // Rows at other indexes leave the state untouched, so segmentRow follows only the
        // first row's layout.
        if (index == 0) {
            segmentCoachRects.value = segmentCoachRects.value.copy(segmentRow = c.boundsInWindow())
        }
    }
}
