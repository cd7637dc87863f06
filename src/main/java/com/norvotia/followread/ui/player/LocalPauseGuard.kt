/*
 * Player listener that blocks local playback: each time the ExoPlayer starts playing, it clears
 * playWhenReady and pauses at once.
 */
package com.norvotia.followread.ui.player

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class LocalPauseGuard(
    private val exoPlayer: ExoPlayer,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            exoPlayer.playWhenReady = false
            exoPlayer.pause()
        }
    }
}
