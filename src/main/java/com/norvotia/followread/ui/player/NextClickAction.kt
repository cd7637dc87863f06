/*
 * Builds the handler for the Next button during TV casting. When invoked, it launches a coroutine
 * that finds the current segment in effectiveSegments and picks the following one. Near the end in
 * article loop mode, it restarts at the head instead. It then reports the new index and playing
 * state through the callbacks and seeks the cast session. Every input is a value captured at
 * construction, so the handler acts on the state it was built with.
 */
package com.norvotia.followread.ui.player

import android.util.Log
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.ui.cast.TvCastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Next-button click action.
 * In article loop mode, when the TV has stopped at the end, restarts from the head via shouldResetToHead.
 */
class NextClickAction(
    private val segments: List<Segment>,
    private val nextEnabled: Boolean,
    private val scope: CoroutineScope,
    private val castSegmentIndex: Int,
    private val effectiveSegments: List<Segment>,
    private val totalDurationSec: Double,
    private val tvRemoteDisplayPosSec: Double,
    private val tvRemoteSettings: PlaybackSettings,
    private val lastTvIsPlaying: Boolean?,
    private val onCastSegmentIndex: (Int) -> Unit,
    private val onLastTvIsPlaying: (Boolean) -> Unit,
    private val tvCastSession: TvCastSession,
    private val onCastStatus: (String) -> Unit,
) {
    operator fun invoke() {
        // Nothing runs when there are no segments or the button is disabled.
        if (segments.isEmpty() || !nextEnabled) return
        scope.launch {
            runCatching {
                val curSeg = segments.getOrNull(castSegmentIndex)
                val curEffIdx = if (curSeg != null) {
                    // Maps castSegmentIndex, a position in segments, to a position in
                    // effectiveSegments by matching id; -1 if the current segment is not in the
                    // effective list, which aborts the click.
                    effectiveSegments.withIndex().firstOrNull { it.value.id == curSeg.id }?.index ?: -1
                } else -1
                if (curEffIdx < 0 || effectiveSegments.isEmpty()) return@runCatching
                // Counts as the end within 0.8 s of the total, e.g. total 120.0 and position
                // 119.3; a total of 0 never counts as the end.
                val atEnd = totalDurationSec > 0.0 && tvRemoteDisplayPosSec >= totalDurationSec - 0.8
                val shouldResetToHead =
                    tvRemoteSettings.loopMode == "article" &&
                        lastTvIsPlaying != true &&
                        atEnd
                // Without a head reset the index advances and wraps from last to 0, e.g. with 3
                // effective segments index 2 goes to 0.
                val nextEffIdx = when {
                    shouldResetToHead -> 0
                    curEffIdx < effectiveSegments.lastIndex -> curEffIdx + 1
                    else -> 0
                }
                val nextSeg = effectiveSegments.getOrNull(nextEffIdx) ?: return@runCatching
                // A head reset seeks to 0 ms, not to the first segment's startSec; otherwise
                // startSec 12.345 becomes 12345 ms, and negatives clamp to 0.
                val nextStartMs = if (shouldResetToHead) {
                    0L
                } else {
                    (1000 * nextSeg.startSec).toLong().coerceAtLeast(0L)
                }
                Log.i(
                    "TvRemoteNav",
                    "next click: curEffIdx=$curEffIdx, shouldResetToHead=$shouldResetToHead" +
                        ", nextEffIdx=$nextEffIdx, targetMs=$nextStartMs" +
                        ", loopMode=${tvRemoteSettings.loopMode}, lastTvIsPlaying=$lastTvIsPlaying" +
                        ", displayPosSec=$tvRemoteDisplayPosSec, totalSec=$totalDurationSec",
                )
                // The target is converted back to seconds to resolve the matching index in
                // segments for the UI.
                val newSegIndex = seekToSegmentIndex(
                    segments,
                    effectiveSegments,
                    nextStartMs / 1000.0,
                )
                // UI state changes before the seek is awaited, and the playing flag is set to true
                // without asking the TV.
                onCastSegmentIndex(newSegIndex)
                onLastTvIsPlaying(true)
                tvCastSession.seek(nextStartMs)
                onCastStatus("已切到下一句")
            }.onFailure {
                onCastStatus("TV 下一句失败：${it.message}")
            }
        }
    }
}
