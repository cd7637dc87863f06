/*
 * Toggles playback of the whole track on the shared ExoPlayer and keeps the Compose flags in step
 * with it, clearing the single-segment preview whenever whole playback starts.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment

internal class PlayWholePreviewAction(
    private val exoPlayer: ExoPlayer,
    private val isWholePlayingState: MutableState<Boolean>,
    private val previewSegmentState: MutableState<Segment?>,
    private val isPreviewPlayingState: MutableState<Boolean>,
    private val hasStartedWholePreviewState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!isWholePlayingState.value) {
            // Drops the selected preview segment and its playing flag, so segment and whole
            // preview are not both flagged as playing.
            previewSegmentState.value = null
            isPreviewPlayingState.value = false
            // The first whole preview starts from the beginning; later ones resume
            if (!hasStartedWholePreviewState.value) {
                exoPlayer.seekTo(0L)
                hasStartedWholePreviewState.value = true
            }
            exoPlayer.playWhenReady = true
            isWholePlayingState.value = true
        } else {
            // Pausing keeps the current position, so the next press resumes from there.
            exoPlayer.pause()
            isWholePlayingState.value = false
        }
    }
}
