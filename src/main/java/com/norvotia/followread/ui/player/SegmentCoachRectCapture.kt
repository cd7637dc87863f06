package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/**
 * Writes the measured window bounds into [segmentCoachRects].
 */
internal class SegmentCoachRectCapture(
    private val segmentCoachRects: MutableState<SegmentAdjustmentCoachLayoutRects>,
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(coordinates: LayoutCoordinates) {
        // This reads the current value and copies it, so only sentenceList is replaced and every
        // other captured field stays as it was.
        writeSegmentCoachRects(
            segmentCoachRects,
            readSegmentCoachRects(segmentCoachRects).copy(sentenceList = coordinates.boundsInWindow()),
        )
    }
}
