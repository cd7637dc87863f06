/*
 * Hides the volume panel and adds one to controlsInteractionKey. It leaves the volume in both the
 * state and the player as it was.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Closing hides the panel and keeps the chosen volume.
 */
internal class VolumeHideLambda(private val exoPlayer: ExoPlayer, private val landscapeVolume: MutableState<Float>, private val showLandscapeVolumePanel: MutableState<Boolean>, private val controlsInteractionKey: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        showLandscapeVolumePanel.value = false
        controlsInteractionKey.value = controlsInteractionKey.value + 1
    }
}
