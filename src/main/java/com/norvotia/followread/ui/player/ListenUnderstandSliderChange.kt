/*
 * Slider drag handler: stores each new slider position and marks dragging, which
 * ListenUnderstandSliderFinished clears when the drag ends.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

/** Slider onValueChange 回调 */
internal class ListenUnderstandSliderChange(
    private val sliderValue: MutableState<Float>,
    private val isSliderDragging: MutableState<Boolean>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        sliderValue.value = value
        isSliderDragging.value = true
    }
}
