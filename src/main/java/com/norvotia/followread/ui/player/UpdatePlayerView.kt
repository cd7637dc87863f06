/*
 * Re-applies the player binding to an existing PlayerView: no player while the detach flag is set,
 * otherwise the shared ExoPlayer.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private class UpdatePlayerView(
    private val exoPlayer: ExoPlayer,
    private val detachPlayerOnExit: MutableState<Boolean>,
) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        view.player = if (detachPlayerOnExit.value) null else exoPlayer
    }
}
