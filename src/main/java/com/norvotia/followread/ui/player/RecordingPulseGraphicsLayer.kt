/*
 * Enlarges the recording button by 4% in both directions while recording is active; for example, a
 * 56dp button draws at about 58dp.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.graphics.GraphicsLayerScope

private class RecordingPulseGraphicsLayer(
    private val recordingActive: Boolean
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) = with(graphicsLayer) {
        scaleX = if (recordingActive) 1.04f else 1f
        scaleY = if (recordingActive) 1.04f else 1f
    }
}
