/*
 * Ends a disposable effect by logging a stats pause at the current position, then stopping and
 * releasing the player.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerStatsDisposable(
    private val viewModel: FollowReadViewModel,
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onPlayerPauseForStats(exoPlayer.currentPosition)
        exoPlayer.pause()
        exoPlayer.release()
    }
}
