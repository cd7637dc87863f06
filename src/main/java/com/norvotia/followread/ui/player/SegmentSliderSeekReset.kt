/*
 * Clears the stored slider seek time by setting it back to null on each call.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal class SegmentSliderSeekReset(
  private val sliderSeekedSec: MutableState<Double?>
) : () -> Unit {
  override fun invoke() {
    sliderSeekedSec.value = null
  }
}
