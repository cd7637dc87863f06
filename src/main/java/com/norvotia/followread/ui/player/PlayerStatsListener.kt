/*
 * Forwards each playing-state change of the player to the view model's stats callbacks, tagged
 * with the playback position at that moment.
 */
package com.norvotia.followread.ui.player

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerStatsListener internal constructor(
    private val exoPlayer: ExoPlayer,
    private val viewModel: FollowReadViewModel
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val pos = exoPlayer.currentPosition
        if (isPlaying) viewModel.onPlayerPlayForStats(pos)
        else viewModel.onPlayerPauseForStats(pos)
    }
}
