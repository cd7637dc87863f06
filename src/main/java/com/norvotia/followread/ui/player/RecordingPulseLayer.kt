/*
 * Lambda for a graphics layer that scales content to 1.04 on both axes while recording is active
 * and to 1 otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.graphics.GraphicsLayerScope

private class RecordingPulseLayer(
    private val recordingActive: Boolean,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val scale = if (recordingActive) 1.04f else 1f
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
    }
}
