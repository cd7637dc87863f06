/*
 * Clamps a slider value to the range 0 to 1 and stores it in the shared volume state and on the
 * player. It then adds one to controlsInteractionKey, so anything keyed on it gets a new value.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import kotlin.ranges.coerceIn

/** VolumeSliderChangeLambda: Slider onValueChange */
internal class VolumeSliderChangeLambda(private val exoPlayer: ExoPlayer, private val landscapeVolume: MutableState<Float>, private val controlsInteractionKey: MutableState<Int>) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Out-of-range input is pulled back to the nearest limit, so 1.2 becomes 1.0.
        val clampedValue = value.coerceIn(0f, 1f)
        landscapeVolume.value = clampedValue
        exoPlayer.volume = clampedValue
        controlsInteractionKey.value = controlsInteractionKey.value + 1
    }
}
