/*
 * Stores each dragged slider fraction, flags a drag as in progress and logs the position in
 * seconds.
 */
package com.norvotia.followread.ui.player

import android.util.Log

import androidx.compose.runtime.MutableState

private class TvSliderDraggingHandler(
    private val effectiveDurationSec: Double,
    private val loopSelected: String?,
    private val sliderValueState: MutableState<Float>,
    private val sliderDraggingState: MutableState<Boolean>,
) : ((Float) -> Unit) {

    override fun invoke(value: Float) {
        sliderValueState.value = value
        // This flag keeps progress syncing from overwriting the value until the finish handler
        // clears it.
        sliderDraggingState.value = true
        Log.i(
            "TvRemoteSlider",
            "slider dragging: value=$value, shownSec=${sliderValueState.value * effectiveDurationSec}, durationSec=$effectiveDurationSec, loopMode=$loopSelected"
        )
    }

}
