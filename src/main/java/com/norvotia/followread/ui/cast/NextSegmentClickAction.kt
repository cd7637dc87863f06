/*
 * Moves TV playback to the next effective segment when invoked. It picks the next index in
 * effectiveSegments and wraps to the first segment either when already at the last one or when the
 * TV is not playing and sits within 0.35 s of the total duration. It then finds that segment by id
 * in segments, reports the full index through onCastSegmentIndex, and seeks the TV session to the
 * segment start in a coroutine launched in scope. A failed seek is reported through onCastStatus
 * instead of being thrown.
 */
package com.norvotia.followread.ui.cast

import android.util.Log
import com.norvotia.followread.api.models.Segment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NextSegmentClickAction(
    private val segments: List<Segment>,
    private val effectiveSegments: List<Segment>,
    private val curEffIdx: Int,
    private val lastTvIsPlaying: Boolean?,
    private val totalDurationSec: Double,
    private val tvRemoteDisplayPosSec: Double,
    private val logTag: String,
    private val onCastSegmentIndex: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val tvCastSession: TvCastSession,
    private val onCastStatus: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (segments.isEmpty()) return
        if (effectiveSegments.isEmpty()) return
        // Each of these guards turns the click into a no-op.
        if (curEffIdx < 0) return
        // TV 未在播放且已停在结尾附近时，下一句回到第一句
        val playingToEnd =
            lastTvIsPlaying != true &&
                totalDurationSec > 0 &&
                tvRemoteDisplayPosSec >= totalDurationSec - 0.35
        // With five effective segments (lastIndex 4), curEffIdx 4 wraps to 0 and curEffIdx 2 gives
        // 3.
        val nextEffIdx = when {
            playingToEnd -> 0
            curEffIdx >= effectiveSegments.lastIndex -> 0
            else -> curEffIdx + 1
        }
        val nextSeg = effectiveSegments.getOrNull(nextEffIdx) ?: return
        val fullIdx = segments.indexOfFirst { it.id == nextSeg.id }
        // The reported index is in the full segment list, not the effective one.
        if (fullIdx < 0) return
        // Seconds become milliseconds, truncated: 12.3456 s gives 12345 ms.
        val targetMs = (nextSeg.startSec * 1000).toLong()
        Log.i(
            logTag,
            "next click: curEffIdx=$curEffIdx, endedAtTail=$playingToEnd, nextEffIdx=$nextEffIdx, fullIdx=$fullIdx, targetMs=$targetMs, lastTvIsPlaying=$lastTvIsPlaying, displayPosSec=$tvRemoteDisplayPosSec, totalSec=$totalDurationSec",
        )
        // The index is reported before the seek runs and is not changed if the seek fails.
        onCastSegmentIndex(fullIdx)
        scope.launch {
            runCatching { tvCastSession.seek(targetMs) }
                .onFailure { e -> onCastStatus("TV 下一句失败：${e.message}") }
        }
    }
}
