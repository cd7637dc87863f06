/*
 * When a drag ends, this turns the slider fraction into a millisecond seek target and sends it to
 * the TV, or skips the seek if the duration is not positive.
 */
package com.norvotia.followread.ui.player

import android.util.Log

import androidx.compose.runtime.MutableState

private class TvSliderFinishHandler(
    private val effectiveDurationSec: Double,
    private val showSeekBar: Boolean,
    private val onSeekTv: (Long) -> Unit,
    private val sliderValueState: MutableState<Float>,
    private val sliderDraggingState: MutableState<Boolean>,
) : (() -> Unit) {

    override fun invoke() {
        Log.i(
            "TvRemoteSlider",
            "slider finish: value=${sliderValueState.value}, durationSec=$effectiveDurationSec, enabled=${effectiveDurationSec > 0.0}, showSeekBar=$showSeekBar"
        )
        if (effectiveDurationSec > 0.0) {
            // Example: 0.5 on a 120 s duration gives 60000 ms, and the clamp keeps the target
            // between 0 and the full duration.
            val targetMs = (sliderValueState.value.toDouble() * effectiveDurationSec * 1000.0).toLong()
                .coerceIn(0L, (effectiveDurationSec * 1000.0).toLong())
            Log.i("TvRemoteSlider", "slider finish -> onSeekTv: ms=$targetMs")
            onSeekTv(targetMs)
        } else {
            Log.w("TvRemoteSlider", "slider finish skipped: effectiveDurationSec <= 0")
        }
        // Cleared even when the seek is skipped, so progress syncing resumes.
        sliderDraggingState.value = false
    }

}
