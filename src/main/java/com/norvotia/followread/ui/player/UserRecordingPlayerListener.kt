/*
 * Listener for the user recording player that mirrors playing state and clears the transitioning
 * flag once playback actually starts or ends; at the end it pauses the player.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class UserRecordingPlayerListener(
    private val isPlayingUserRecordingState: MutableState<Boolean>,
    private val isUserPlaybackTransitioningState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingUserRecordingState.value = isPlaying
        // Only a start clears the transitioning flag; a pause leaves it as it is.
        if (isPlaying) {
            isUserPlaybackTransitioningState.value = false
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED) {
            return
        }
        // 播放完成：自动暂停
        exoPlayer.pause()
        isPlayingUserRecordingState.value = false
        isUserPlaybackTransitioningState.value = false
    }
}
