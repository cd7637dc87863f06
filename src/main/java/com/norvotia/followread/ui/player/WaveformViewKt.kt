/*
 * Converts taps on a scrolled waveform into segment indices: scroll plus tap x, minus lead
 * padding, is taken as a fraction of the virtual content width, scaled to a time clamped to the
 * duration, then resolved to a segment. Single and double taps follow the same path, differing
 * only in which callback runs.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.norvotia.followread.api.models.Segment

internal suspend fun PointerInputScope.detectSegmentTaps(onSegmentDoubleTap: ((Int) -> Unit)?, virtualContentWidthPx: Float, latestScroll: State<Float>, leadPaddingPx: Float, totalDurationSec: Double, segments: List<Segment>, onSegmentClick: ((Int) -> Unit)?) {
    detectTapGestures(onDoubleTap = { tapOffset ->
        if (onSegmentDoubleTap != null && !(virtualContentWidthPx <= 0f)) {
            // For scroll 300, tap x 50 and padding 100, virtualX is 250; with width 1000 and 60 s
            // total, that maps to 15 s.
            val virtualX = latestScroll.value + tapOffset.x - leadPaddingPx
            val fraction = virtualX.toDouble() / virtualContentWidthPx.toDouble()
            val timeSec = (fraction * totalDurationSec).coerceIn(0.0, totalDurationSec)
            val idx = segmentIndexAt(segments, timeSec)
            if (idx >= 0) onSegmentDoubleTap(idx)
        }
    }, onTap = { tapOffset ->
        if (onSegmentClick != null && !(virtualContentWidthPx <= 0f)) {
            val virtualX = latestScroll.value + tapOffset.x - leadPaddingPx
            val fraction = virtualX.toDouble() / virtualContentWidthPx.toDouble()
            val timeSec = (fraction * totalDurationSec).coerceIn(0.0, totalDurationSec)
            val idx = segmentIndexAt(segments, timeSec)
            if (idx >= 0) onSegmentClick(idx)
        }
    })
}

// Index of the segment containing the time, else of the nearest segment, else -1.
private fun segmentIndexAt(segments: List<Segment>, time: Double): Int {
    val exact = segments.indexOfFirst { time >= it.startSec && time <= it.endSec }
    if (exact >= 0) return exact
    // Exact matches returned above, so every remaining segment scores by its gap to the time; an
    // empty list yields -1.
    val nearest = segments.minByOrNull { seg ->
        when {
            time < seg.startSec -> seg.startSec - time
            time > seg.endSec   -> time - seg.endSec
            else                -> Double.MAX_VALUE
        }
    } ?: return -1
    return segments.indexOf(nearest)
}
