/*
 * Compose disposal hook that releases the player; it must not be used after dispose runs.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class ExoPlayerRelease(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
