/*
 * Keeps the original player in step with playback of the user's recording: while the recording
 * plays, the original runs at zero volume, and when it stops, the saved volume is restored. The
 * saved volume is kept in shared state and is null whenever nothing is saved, which is how
 * repeated start events are told apart from the first.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class UserRecordingListener(
    private val exoPlayer: ExoPlayer,
    private val isPlayingUserRecording: MutableState<Boolean>,
    private val originalVolumeBeforeUserPlayback: MutableState<Float?>,
    private val activeSegmentStartMs: MutableState<Long?>,
    private val isPlayingOriginal: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingUserRecording.value = isPlaying
        if (isPlaying) {
            // Mute the original while the user's recording plays, remembering its volume
            if (originalVolumeBeforeUserPlayback.value == null) {
                originalVolumeBeforeUserPlayback.value = exoPlayer.volume
            }
            // A finished original is moved back to the active segment's start, or to 0 when no
            // start is set, so that it can play again.
            if (exoPlayer.playbackState == Player.STATE_ENDED) {
                exoPlayer.seekTo(activeSegmentStartMs.value ?: 0L)
            }
            exoPlayer.volume = 0f
            // The original keeps playing silently alongside the recording rather than pausing.
            exoPlayer.playWhenReady = true
        } else {
            // Restoring and then clearing means the next start saves the volume fresh.
            originalVolumeBeforeUserPlayback.value?.let { exoPlayer.volume = it }
            originalVolumeBeforeUserPlayback.value = null
            // The original is paused only when it is not itself marked as playing, so stopping the
            // recording does not cut off the user's own playback of the original.
            if (!isPlayingOriginal.value) {
                exoPlayer.playWhenReady = false
            }
        }
    }
}
