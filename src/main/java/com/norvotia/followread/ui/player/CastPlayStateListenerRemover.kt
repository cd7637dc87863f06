/*
 * Compose disposal result that detaches the cast play-state listener from the ExoPlayer when the
 * owning effect is disposed.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class CastPlayStateListenerRemover(
    private val exoPlayer: ExoPlayer,
    private val listener: CastPlayStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
