/*
 * Compose disposal result that unregisters the given VideoTrackListener from the ExoPlayer when
 * the owning effect is disposed.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerRemover14(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoTrackListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
