/*
 * Zero-argument callback that steps the cast back one segment within effectiveSegments, wrapping
 * from the first to the last. It plays that segment through playSegmentOneShot using its position
 * in the full segments list. The two lists are linked only by segment id.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PreviousSegmentPlayAction(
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
        // canCycleSegments and currentEffIdx are fixed at construction, so a new instance is
        // needed when either changes.
        if (!canCycleSegments) return
        // With 5 effective segments, index 0 or any negative value gives 4, and index 3 gives 2.
        // With an empty list lastIndex is -1, so getOrNull below returns null and nothing plays.
        val prevEffIdx = if (currentEffIdx <= 0) effectiveSegments.lastIndex else currentEffIdx - 1
        val prevSeg = effectiveSegments.getOrNull(prevEffIdx) ?: return
        // playSegmentOneShot takes an index into segments, not effectiveSegments, so the id is
        // mapped back; with repeated ids the first match wins.
        val origIdx = segments.indexOfFirst { it.id == prevSeg.id }
        // A segment absent from the full list ends the call without playing anything.
        if (origIdx < 0) return
        playSegmentOneShot(
            segments,
            totalMsInit,
            scope,
            tvRemoteSettings,
            castSegmentIndex,
            tvRemotePositionAnchorMs,
            tvRemotePositionAnchorAtElapsed,
            followAlongOneShotJob,
            lastTvIsPlaying,
            tvCastSession,
            castStatus,
            origIdx,
        )
    }
}
