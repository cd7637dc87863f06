/*
 * Moves TV casting to the next entry of the effective segment list, wrapping to the first after
 * the last, and passes playback to playSegmentOneShot. Every input is captured when the action is
 * built, so currentEffIdx and both lists reflect that moment, not later state.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SegmentCycleAction(
    private val canCycleSegments: Boolean,
    private val currentEffIdx: Int,
    private val effectiveSegments: List<Segment>,
    private val segments: List<Segment>,
    private val totalMsInit: Long,
    private val scope: CoroutineScope,
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
    private val castSegmentIndex: MutableState<Int>,
    private val tvRemotePositionAnchorMs: MutableState<Long>,
    private val tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    private val followAlongOneShotJob: MutableState<Job?>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val tvCastSession: TvCastSession,
    private val castStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!canCycleSegments) return
        // With three effective segments and currentEffIdx 2, nextIdx becomes 0. With currentEffIdx
        // 0, it becomes 1.
        val nextIdx = if (currentEffIdx >= effectiveSegments.lastIndex) 0 else currentEffIdx + 1
        // An empty effective list gives null here, so the action does nothing.
        val nextSeg = effectiveSegments.getOrNull(nextIdx) ?: return
        // The segment is matched by id to find its position in the full segments list, the list
        // passed along with that index.
        val origIdx = segments.indexOfFirst { it.id == nextSeg.id }
        if (origIdx < 0) return
        playSegmentOneShot(
            segments = segments,
            totalMsInit = totalMsInit,
            scope = scope,
            tvRemoteSettings = tvRemoteSettings,
            castSegmentIndex = castSegmentIndex,
            tvRemotePositionAnchorMs = tvRemotePositionAnchorMs,
            tvRemotePositionAnchorAtElapsed = tvRemotePositionAnchorAtElapsed,
            followAlongOneShotJob = followAlongOneShotJob,
            lastTvIsPlaying = lastTvIsPlaying,
            tvCastSession = tvCastSession,
            castStatus = castStatus,
            segmentIndex = origIdx,
        )
    }
}
