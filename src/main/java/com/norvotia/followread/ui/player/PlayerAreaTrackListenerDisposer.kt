/*
 * Removes the track listener from the player on disposal, so the video flag stops updating once
 * the effect ends.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerAreaTrackListenerDisposer(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerAreaTrackListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
