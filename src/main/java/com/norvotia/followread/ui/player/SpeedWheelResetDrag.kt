/*
 * Sets the stored drag to zero, so the next gesture begins with nothing left over.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class SpeedWheelResetDrag(private val accumulatedDrag: MutableState<Float>) : () -> Unit {
    override fun invoke() {
        accumulatedDrag.value = 0f
    }
}
