/*
 * Builds a callback that writes each received playback position into the given state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal fun currentPositionSetter(
    currentPositionSec: MutableState<Double>
): (Double) -> Unit = { currentPositionSec.value = it }
