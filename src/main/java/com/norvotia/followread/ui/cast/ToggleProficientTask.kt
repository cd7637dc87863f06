/*
 * Toggles the proficiency mark of the segment currently playing on the TV. It asks the session for
 * the live position, maps it to a segment index, stores that index, then calls the view model with
 * the inverted flag.
 */
package com.norvotia.followread.ui.cast

import com.norvotia.followread.ui.player.seekToSegmentIndex
import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.player.FollowReadViewModel

internal class ToggleProficientTask(
    private val segments: List<Segment>,
    private val followReadViewModel: FollowReadViewModel,
    private val session: TvCastSession,
    private val effectiveSegments: List<Segment>,
    private val tvRemoteDisplayPosSec: Double,
    private val castSegmentIndex: MutableState<Int>,
) {

    suspend fun run() {
        // Negative TV positions are floored to 0 before conversion, e.g. 4500 ms becomes 4.5 s; if
        // the status query throws, the captured display position is used instead.
        val idx = runCatching {
            val st = session.getPlaybackStatus()
            seekToSegmentIndex(
                segments = segments,
                effectiveSegments = effectiveSegments,
                positionSec = st.currentPositionMs.coerceAtLeast(0L) / 1000.0,
            )
        }.getOrElse {
            seekToSegmentIndex(
                segments = segments,
                effectiveSegments = effectiveSegments,
                positionSec = tvRemoteDisplayPosSec,
            )
        }
        castSegmentIndex.value = idx
        val seg = segments.getOrNull(idx) ?: return
        // Inverts the current value, so a segment with isNotProficient true is sent as false.
        val target = !seg.isNotProficient
        followReadViewModel.toggleProficient(
            segmentId = seg.id,
            isNotProficient = target,
        )
    }
}
