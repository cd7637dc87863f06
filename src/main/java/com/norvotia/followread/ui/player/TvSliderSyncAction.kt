/*
 * Copies reported playback progress into the slider, except while the user is dragging it, so an
 * ongoing drag is not overwritten.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class TvSliderSyncAction(
    private val progress: Float,
    private val sliderDraggingState: MutableState<Boolean>,
    private val sliderValueState: MutableState<Float>,
) {

    suspend operator fun invoke() {
        if (!sliderDraggingState.value) {
            sliderValueState.value = progress
        }
    }

}
