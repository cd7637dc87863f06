/*
 * Builds the handler for the Previous button during TV casting. Unlike the Next action, the index
 * lookup and the UI callbacks run synchronously when invoked. Only the cast seek runs inside a
 * coroutine. If the current segment cannot be found in effectiveSegments, the click does nothing.
 */
package com.norvotia.followread.ui.player

import android.util.Log
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.cast.TvCastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Previous-button click action.
 * Resolves the previous segment, seeks TV, and syncs UI state.
 */
class PrevClickAction(
    private val segments: List<Segment>,
    private val prevEnabled: Boolean,
    private val castSegmentIndex: Int,
    private val effectiveSegments: List<Segment>,
    private val tvRemoteDisplayPosSec: Double,
    private val totalDurationSec: Double,
    private val onCastSegmentIndex: (Int) -> Unit,
    private val onLastTvIsPlaying: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val tvCastSession: TvCastSession,
    private val onCastStatus: (String) -> Unit,
) {
    operator fun invoke() {
        if (segments.isEmpty() || !prevEnabled) return
        val curSeg = segments.getOrNull(castSegmentIndex)
        val curEffIdx = if (curSeg != null) {
            effectiveSegments.withIndex().firstOrNull { it.value.id == curSeg.id }?.index ?: -1
        } else -1
        if (curEffIdx < 0 || effectiveSegments.isEmpty()) return

        // The first segment wraps around to the last one.
        val prevEffIdx = if (curEffIdx <= 0) effectiveSegments.lastIndex else curEffIdx - 1
        // For example, with 5 effective segments, index 0 goes to 4 and index 3 goes to 2.
        val prevSeg = effectiveSegments.getOrNull(prevEffIdx) ?: return

        // These two values feed only the log line below.
        val castPos = tvRemoteDisplayPosSec
        val totalSec = totalDurationSec
        Log.i(
            "TvRemoteNav",
            "prev click: curEffIdx=$curEffIdx -> prevEffIdx=$prevEffIdx, " +
                "targetMs=${(1000 * prevSeg.startSec).toLong().coerceAtLeast(0L)}" +
                ", displayPosSec=$castPos, totalSec=$totalSec",
        )
        // The start time in milliseconds, e.g. startSec 2.5 gives 2500; negative starts clamp to
        // 0.
        val targetMs = (1000 * prevSeg.startSec).toLong().coerceAtLeast(0L)
        val newSegIndex = seekToSegmentIndex(
            segments,
            effectiveSegments,
            targetMs / 1000.0,
        )
        // Applied before the seek, so a failed seek leaves the new index and the playing flag in
        // place.
        onCastSegmentIndex(newSegIndex)
        onLastTvIsPlaying(true)
        // The seek failure is only reported as a status message.
        scope.launch {
            runCatching {
                tvCastSession.seek(targetMs)
                onCastStatus("已切到上一句")
            }.onFailure {
                onCastStatus("TV 上一句失败：${it.message}")
            }
        }
    }
}
