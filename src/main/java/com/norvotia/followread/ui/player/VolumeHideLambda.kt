package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Closing also mutes: volume drops to zero in state and player before the panel hides.
 */
internal class VolumeHideLambda(private val exoPlayer: ExoPlayer, private val landscapeVolume: MutableState<Float>, private val showLandscapeVolumePanel: MutableState<Boolean>, private val controlsInteractionKey: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        landscapeVolume.value = 0f
        exoPlayer.volume = 0f
        showLandscapeVolumePanel.value = false
        controlsInteractionKey.value = controlsInteractionKey.value + 1
    }
}
