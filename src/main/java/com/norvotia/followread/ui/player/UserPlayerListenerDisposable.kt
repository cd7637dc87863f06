/*
 * When the effect is disposed, removes the listener from the user-recording player, so its
 * callbacks stop.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class UserPlayerListenerDisposable(
    private val userExoPlayer: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        userExoPlayer.removeListener(listener)
    }
}
