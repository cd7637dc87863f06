package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerStatsListener
) : DisposableEffectResult {
    /**
     * Detaches the stats listener so this player stops reporting play and pause.
     */
    override fun dispose() = exoPlayer.removeListener(listener)
}
