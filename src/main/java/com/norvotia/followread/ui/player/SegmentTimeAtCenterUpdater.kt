/*
 * Writes each reported center time straight into the shared timeAtCenterSec state, replacing the
 * previous value.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal class SegmentTimeAtCenterUpdater(
  private val timeAtCenterSec: MutableState<Double>
) : (Double) -> Unit {
  override fun invoke(d: Double) {
    timeAtCenterSec.value = d
  }
}
