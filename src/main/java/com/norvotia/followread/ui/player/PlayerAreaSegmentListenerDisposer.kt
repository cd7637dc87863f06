/*
 * Detaches the segment listener from the player when the owning effect leaves composition, so
 * later ended events no longer reach stale state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerAreaSegmentListenerDisposer(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerAreaSegmentListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
