/*
 * Handles a slider seek given in seconds: it ends any segment preview, seeks the ExoPlayer to the
 * clamped position, and sets the current segment index from seekToSegmentIndex.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment

/** Slider 拖拽回调：清 previewSegment + 真 exoPlayer.seekTo + 同步 currentSegment index。 */
internal class SliderSeekAction(
    private val exoPlayer: ExoPlayer,
    private val totalDurationSec: Double,
    private val segments: List<Segment>,
    private val effectiveSegments: List<Segment>,
    private val viewModel: SegmentAdjustmentViewModel,
    private val previewSegment: MutableState<Segment?>,
    private val isPreviewPlaying: MutableState<Boolean>,
) : (Double) -> Unit {
    override fun invoke(value: Double) {
        previewSegment.value = null
        isPreviewPlaying.value = false
        // Clamped to [0, total]: with totalDurationSec 10.0, a value of 12.5 seeks to 10000 ms and
        // -1.0 seeks to 0.
        val positionMs = (value * 1000).toLong().coerceIn(0L, (totalDurationSec * 1000).toLong())
        exoPlayer.seekTo(positionMs)
        // The index lookup gets the unclamped seconds value, not positionMs.
        val newIndex = seekToSegmentIndex(segments, effectiveSegments, value)
        viewModel.setCurrentSegmentIndex(newIndex, false)
    }
}
