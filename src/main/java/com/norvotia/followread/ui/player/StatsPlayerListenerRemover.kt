/*
 * Compose disposal result that unregisters the StatsPlayerListener from the ExoPlayer, ending
 * stats reporting once the effect is disposed.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class StatsPlayerListenerRemover(
    private val exoPlayer: ExoPlayer,
    private val listener: StatsPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
