/*
 * Copies the playback progress into the slider value except while the user is dragging, so the
 * drag position isn't overwritten.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

fun syncSliderValue(progress: Float, isSliderDragging: MutableState<Boolean>, sliderValue: MutableState<Float>) {
    if (!isSliderDragging.value) sliderValue.value = progress
}
