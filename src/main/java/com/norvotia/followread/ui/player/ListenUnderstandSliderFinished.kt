/*
 * Runs when a slider drag ends: it seeks the player to the chosen position, moves the current
 * segment index to match when there are segments, and then ends the dragging state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment

/** Slider onValueChangeFinished 回调 */
internal class ListenUnderstandSliderFinished(
    private val totalDurationSec: Double,
    private val exoPlayer: ExoPlayer,
    private val effectiveSegments: List<Segment>,
    private val segments: List<Segment>,
    private val viewModel: FollowReadViewModel,
    private val sliderValue: MutableState<Float>,
    private val isSliderDragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // With a zero or negative duration nothing is seeked, but dragging is still cleared below.
        if (totalDurationSec > 0.0) {
            val targetSec = sliderValue.value.toDouble() * totalDurationSec
            // For example, a slider value of 0.25 with a 120 s duration gives 30 s and
            // seekTo(30000); the clamp keeps the millisecond position within 0..120000.
            exoPlayer.seekTo((targetSec * 1000.0).toLong().coerceIn(0L, (totalDurationSec * 1000.0).toLong()))
            if (!effectiveSegments.isEmpty()) {
                viewModel.setCurrentSegmentIndex(seekToSegmentIndex(segments, effectiveSegments, targetSec), true)
            }
        }
        isSliderDragging.value = false
    }
}
