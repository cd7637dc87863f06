/*
 * Releases the user player when the effect is disposed; the player cannot be used after release.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseDisposable(
    private val userExoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        userExoPlayer.release()
    }
}
