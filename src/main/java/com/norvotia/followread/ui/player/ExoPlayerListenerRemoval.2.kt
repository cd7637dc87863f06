package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Detaches the track listener from the player when the effect leaves composition
internal class ExoPlayerListenerRemoval(
    private val exoPlayer: ExoPlayer,
    private val listener: TrackPresenceListener
) : DisposableEffectResult {
    /**
     * Without this the player keeps writing track state into a composition that has already left.
     */
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
