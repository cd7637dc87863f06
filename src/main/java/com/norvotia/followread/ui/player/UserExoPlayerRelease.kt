/*
 * Compose disposal hook that releases the given player when the effect leaves the composition.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class UserExoPlayerRelease(private val userExoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        userExoPlayer.release()
    }
}
