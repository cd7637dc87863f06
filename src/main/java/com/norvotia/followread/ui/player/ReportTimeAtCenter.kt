/*
 * Converts the scroll offset at the viewport centre into a playback time clamped to 0..duration
 * and passes it on. It does nothing when the duration is zero or negative.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableFloatState

private suspend inline fun reportTimeAtCenter(
    totalDurationSec: Double,
    canvasWidthPx: Float,
    contentLeadPaddingPx: Float,
    virtualContentWidthPx: Float,
    onTimeAtCenterSec: (Double) -> Unit,
    scrollXState: MutableFloatState,
) {
    if (totalDurationSec <= 0.0) return
    val centerX = scrollXState.floatValue + canvasWidthPx / 2f
    val fraction = ((centerX - contentLeadPaddingPx) / virtualContentWidthPx).toDouble()
    val timeSec = (fraction * totalDurationSec).coerceIn(0.0, totalDurationSec)
    onTimeAtCenterSec(timeSec)
}
