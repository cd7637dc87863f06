/*
 * Can be called as an (IntSize) -> Unit size listener; each call copies the measured width and
 * height into the two float states as pixels.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private class WaveformViewCanvasSizeCallback(
    private val canvasWidthPxState: MutableState<Float>,
    private val canvasHeightPxState: MutableState<Float>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        canvasWidthPxState.value = size.width.toFloat()
        canvasHeightPxState.value = size.height.toFloat()
    }
}
