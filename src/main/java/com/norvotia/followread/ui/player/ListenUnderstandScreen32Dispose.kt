/*
 * On disposal, records the player's current position as a pause for listening statistics, then
 * flushes those statistics through the view model.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ListenUnderstandScreen32Dispose(
    private val viewModel: FollowReadViewModel,
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onPlayerPauseForStats(exoPlayer.currentPosition)
        viewModel.flushListenStats()
    }
}
