/*
 * Builds an Android PlayerView bound to the given player, with built-in controls and artwork
 * turned off.
 */
package com.norvotia.followread.ui.player

import android.graphics.Color
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class PlayerAreaViewFactory(
    private val exoPlayer: ExoPlayer,
) : (android.content.Context) -> PlayerView {
    override fun invoke(ctx: android.content.Context): PlayerView =
        PlayerView(ctx).apply {
            useController = false
            setUseArtwork(false)
            player = exoPlayer
            // Zoom fills the whole view, cropping the video's edges instead of letterboxing.
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            // Keeping content, together with the transparent shutter, leaves the last frame
            // visible across player resets instead of covering it.
            setKeepContentOnPlayerReset(true)
            setShutterBackgroundColor(Color.TRANSPARENT)
        }
}
