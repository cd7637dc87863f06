/*
 * Compose disposal hook that detaches the user recording listener from the player it was
 * registered on.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class UserRecordingPlayerListenerRemoval(
    private val userExoPlayer: ExoPlayer,
    private val listener: UserRecordingPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        userExoPlayer.removeListener(listener)
    }
}
