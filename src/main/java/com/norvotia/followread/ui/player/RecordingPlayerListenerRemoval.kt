/*
 * Compose disposal hook that detaches the recording listener from the player it was added to.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class RecordingPlayerListenerRemoval(
    private val exoPlayer: ExoPlayer,
    private val listener: RecordingPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
