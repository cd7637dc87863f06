/*
 * Builds the PlayerView with no built-in controls and zoom resizing so the video fills the view.
 * The shared ExoPlayer is attached only while the detach flag is false; otherwise the view starts
 * with no player.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

private class CreatePlayerView(
    private val exoPlayer: ExoPlayer,
    private val detachPlayerOnExit: MutableState<Boolean>,
) : (Context) -> PlayerView {
    override fun invoke(ctx: Context): PlayerView {
        return PlayerView(ctx).apply {
            useController = false
            player = if (detachPlayerOnExit.value) null else exoPlayer
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
    }
}
