package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class ExoPlayerRelease(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    /**
     * Releases exoPlayer when the effect is disposed, so the player must not be used afterwards.
     */
    override fun dispose() {
        exoPlayer.release()
    }
}
