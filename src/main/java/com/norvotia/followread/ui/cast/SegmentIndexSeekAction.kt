/*
 * Zero-argument callback that, in a coroutine, works out which segment the TV is at and stores
 * that index in castSegmentIndex. It then calls toggleProficient on the view model for that
 * segment. The position comes from the cast session's playback status, or from the captured local
 * display position when the status call throws.
 */
package com.norvotia.followread.ui.cast

import com.norvotia.followread.ui.player.seekToSegmentIndex
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.player.FollowAlongViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SegmentIndexSeekAction(
    private val scope: CoroutineScope,
    private val segments: List<Segment>,
    private val followAlongViewModel: FollowAlongViewModel,
    private val tvCastSession: TvCastSession,
    private val effectiveSegments: List<Segment>,
    private val tvRemoteDisplayPosSec: Double,
    private val castSegmentIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val idx =
                try {
                    val sc = tvCastSession.getPlaybackStatus()
                    // Milliseconds become seconds with negatives clamped, so 12500 ms gives 12.5
                    // and -300 ms gives 0.0.
                    seekToSegmentIndex(segments, effectiveSegments, sc.currentPositionMs.coerceAtLeast(0L) / 1000.0)
                } catch (_: Throwable) {
                    // Fall back to the locally tracked position when the TV status is unavailable.
                    seekToSegmentIndex(segments, effectiveSegments, tvRemoteDisplayPosSec)
                }
            // Stored even when out of range; getOrNull below then skips the toggle.
            setCastSegmentIndex(castSegmentIndex, idx)
            segments.getOrNull(idx)?.let {
                // Passes the segment id and the inverse of its isNotProficient flag.
                followAlongViewModel.toggleProficient(it.id, !it.isNotProficient)
            }
        }
    }
}
