/*
 * Runs when a segment finishes playing. It either replays the segment from startMs or advances to
 * the next segment, keeping the repeat count in shared state. The pending-stop flag is cleared on
 * every path.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment

/** 分段循环：未达到次数时从 startMs 重播，否则进入下一段。max==Int.MAX_VALUE 表示无限循环。 */
private class PlayerAreaSegmentEndAction(
    private val max: Int,
    private val exoPlayer: ExoPlayer,
    private val startMs: Long,
    private val viewModel: FollowReadViewModel?,
    private val effectiveSegments: List<Segment>,
    private val segmentStopPendingAction: MutableState<Boolean>,
    private val segmentPlayCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // In the infinite case the counter is never touched, so the segment replays endlessly.
        if (max == Int.MAX_VALUE) {
            exoPlayer.seekTo(startMs)
            exoPlayer.setPlayWhenReady(true)
            segmentStopPendingAction.value = false
        } else {
            // The counter holds replays already done. With max 3, values 0 and 1 replay, and value
            // 2 resets and advances, giving three plays in total.
            if (segmentPlayCount.value < max - 1) {
                segmentPlayCount.value++
                exoPlayer.seekTo(startMs)
                exoPlayer.setPlayWhenReady(true)
            } else {
                segmentPlayCount.value = 0
                // If viewModel is null, the counter still resets but playback stays where it
                // ended.
                viewModel?.nextSegment(effectiveSegments)
            }
            segmentStopPendingAction.value = false
        }
    }
}
