/*
 * Applies the current value of a Float state as the same X and Y scale on a graphics layer.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class NextScaleGraphicsLayer(
    private val nextScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // A single read feeds both axes, so the scale stays uniform.
        val scale = nextScale.value
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
    }
}
