/*
 * Compose disposal hook that detaches the dubbing screen listener from the given player, so it
 * stops receiving events once the effect leaves.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class DubbingScreenPlayerListenerRemoval(
    private val exoPlayer: ExoPlayer,
    private val listener: DubbingScreenPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
