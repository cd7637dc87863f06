/*
 * Action that seeks the player to a segment's start and makes it the view model's current segment,
 * but only if a segment with that id is in the list.
 */
package com.norvotia.followread.ui.player

import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment

internal class SegmentSeekAction(
    private val segments: List<Segment>,
    private val exoPlayer: ExoPlayer,
    private val seg: Segment,
    private val totalDurationSec: Double,
    private val viewModel: FollowReadViewModel,
) : () -> Unit {
    override fun invoke() {
        val idx = segments.indexOfFirst { it.id == seg.id }
        if (idx >= 0) {
            // Seconds become milliseconds, clamped to the total duration: a startSec of 12.5 gives
            // 12500 ms.
            val startMs = (seg.startSec * 1000).toLong()
            exoPlayer.seekTo(
                startMs.coerceIn(
                    0L,
                    (totalDurationSec * 1000).toLong(),
                ),
            )
            viewModel.setCurrentSegmentIndex(idx, false)
        }
    }
}
