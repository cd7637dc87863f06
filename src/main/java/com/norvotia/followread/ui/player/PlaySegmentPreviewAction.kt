/*
 * Plays one segment as a preview: whole-track playback stops, then a valid segment becomes the
 * preview and the player seeks to its start and plays.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment

/**
 * 单段试听：停整段播放 + seek 到段起点 + 标记试听片段 + 播放。
 * 索引越界时只停整段播放。
 */
internal class PlaySegmentPreviewAction(
    private val exoPlayer: ExoPlayer,
    private val effectiveSegments: List<Segment>,
    private val isWholePlaying: MutableState<Boolean>,
    private val sliderSeekedSec: MutableState<Double?>,
    private val previewSegment: MutableState<Segment?>,
    private val isPreviewPlaying: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        isWholePlaying.value = false
        exoPlayer.pause()
        // Stopping comes before the bounds check, so an out-of-range index still pauses playback
        // but changes nothing else.
        val seg = effectiveSegments.getOrNull(value) ?: return
        sliderSeekedSec.value = seg.startSec
        previewSegment.value = seg
        isPreviewPlaying.value = true
        // Seconds to milliseconds, truncated and floored at 0: startSec 2.5 gives 2500, and -0.3
        // gives 0.
        val posMs = (seg.startSec * 1000).toLong().coerceAtLeast(0L)
        exoPlayer.seekTo(posMs)
        exoPlayer.playWhenReady = true
    }
}
