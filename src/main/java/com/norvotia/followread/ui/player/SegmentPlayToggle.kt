/*
 * Click handler that toggles playback of one segment. Tapping the segment already playing pauses
 * the player and clears the shared playing-id, range and loop-count states. Tapping any other
 * segment loads the current play URL, seeks to that segment's start, stores its millisecond range
 * and resets the loop count.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment

private class SegmentPlayToggle(
    private val seg: Segment,
    private val exoPlayer: ExoPlayer,
    private val playingSegmentIdState: MutableState<Long?>,
    private val segmentStartMsState: MutableState<Long?>,
    private val segmentEndMsState: MutableState<Long?>,
    private val loopPlayCountState: MutableState<Int>,
    private val uiState: State<FollowReadUiState>
) : () -> Unit {
    override fun invoke() {
        val playing = playingSegmentIdState.value == seg.id
        if (playing) {
            exoPlayer.pause()
            playingSegmentIdState.value = null
            segmentStartMsState.value = null
            segmentEndMsState.value = null
            loopPlayCountState.value = 0
        } else {
            // With no play URL the tap does nothing and no state changes.
            val url = uiState.value.playUrl ?: return
            // Seconds become milliseconds, with the start clamped at zero; e.g. startSec 1.2 and
            // endSec 1.22 give 1200 and 1220, and endMs is then raised to 1250.
            val startMs = (seg.startSec * 1000).toLong().coerceAtLeast(0L)
            // Keep the played range at least 50 ms long
            val endMs = (seg.endSec * 1000).toLong().coerceAtLeast(startMs + 50L)
            exoPlayer.setMediaItem(MediaItem.Builder().setUri(url).build())
            exoPlayer.prepare()
            exoPlayer.seekTo(startMs)
            exoPlayer.playWhenReady = true
            playingSegmentIdState.value = seg.id
            segmentStartMsState.value = startMs
            segmentEndMsState.value = endMs
            loopPlayCountState.value = 0
        }
    }
}
