/*
 * Applies a manual segment selection: it stores the new index and, when the index names an
 * existing segment, resets the local position anchor to that segment's start.
 */
package com.norvotia.followread.ui.cast

import android.os.SystemClock

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Segment

internal class SegmentIndexChanged(
    private val segments: List<Segment>,
    private val totalMsInit: Long,
    private val castSegmentIndex: MutableState<Int>,
    private val tvRemotePositionAnchorMs: MutableState<Long>,
    private val tvRemotePositionAnchorAtElapsed: MutableState<Long>,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        castSegmentIndex.value = idx
        // An out-of-range index still updates castSegmentIndex but leaves the anchor untouched.
        val seg = segments.getOrNull(idx) ?: return
        // 手动切段后立即把本地锚点重置到该段起点。
        val startMs = (seg.startSec * 1000.0).toLong().coerceIn(0L, totalMsInit)
        tvRemotePositionAnchorMs.value = startMs
        tvRemotePositionAnchorAtElapsed.value = SystemClock.elapsedRealtime()
    }
}
