/*
 * Disposal result that detaches the given listener from the given ExoPlayer when Compose disposes
 * the effect.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerListenerRemoval(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() = exoPlayer.removeListener(listener)
}
