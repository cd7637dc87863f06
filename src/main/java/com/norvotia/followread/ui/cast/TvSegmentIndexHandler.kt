/*
 * Handles a change of the selected cast segment by storing the new index and moving the remote
 * position anchor to the start of that segment.
 */
package com.norvotia.followread.ui.cast

import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Segment

internal class TvSegmentIndexHandler(
    private val segments: List<Segment>,
    private val totalMsInit: Long,
    private val tvRemoteDisplayPosSec: Double,
    private val castSegmentIndex: MutableState<Int>,
    private val tvRemotePositionAnchorMs: MutableState<Long>,
    private val tvRemotePositionAnchorAtElapsed: MutableState<Long>,
) : (Int) -> Unit {
    /**
     * The index is stored even when no segment exists at that index, but in that case the position
     * anchor is left unchanged.
     */
    override fun invoke(newIdx: Int) {
        castSegmentIndex.value = newIdx
        // 切换段落时直接跳转到该段落的 startMs
        segments.getOrNull(newIdx)?.let { seg ->
            val segStartMs = (seg.startSec * 1000).toLong().coerceIn(0L, totalMsInit)
            tvRemotePositionAnchorMs.value = segStartMs
            // The anchor position and the elapsed-realtime timestamp are written together, so the
            // two always describe the same moment.
            tvRemotePositionAnchorAtElapsed.value = SystemClock.elapsedRealtime()
            Log.i(
                "TvCastScreen",
                "onCastSegmentIndex: newIdx=$newIdx, segId=${seg.id}, segStartMs=${tvRemotePositionAnchorMs.value}, " +
                    "displayPosSec=$tvRemoteDisplayPosSec, totalMs=$totalMsInit",
            )
        }
    }
}
