/*
 * Detects edges of the scroll gesture by comparing the current in-progress value with the one
 * saved on the previous call. A start edge fires the start callback; a release edge raises the
 * skip flag and reports the time under the viewport centre.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private suspend inline fun handleWaveformScrollState(
    scrollableState: ScrollableState,
    onWaveformScrollStarted: () -> Unit,
    totalDurationSec: Double,
    canvasWidthPx: Float,
    contentLeadPaddingPx: Float,
    virtualContentWidthPx: Float,
    onWaveformScrollReleased: (Double) -> Unit,
    wasScrollInProgressState: MutableState<Boolean>,
    skipNextScrollByUserReleaseState: MutableState<Boolean>,
    scrollXState: MutableFloatState,
) {
    val isScrollInProgress = scrollableState.isScrollInProgress
    val wasInProgress = wasScrollInProgressState.value
    if (!wasInProgress && isScrollInProgress) {
        onWaveformScrollStarted()
    } else if (wasInProgress && !isScrollInProgress) {
        if (totalDurationSec > 0.0) {
            skipNextScrollByUserReleaseState.value = true
            val centerX = scrollXState.floatValue + canvasWidthPx / 2f
            // Example: scrollX 300, canvas width 400, lead padding 100, virtual width 1000 and
            // duration 60 s give centre 500, fraction 0.4 and time 24 s.
            val fraction = ((centerX - contentLeadPaddingPx) / virtualContentWidthPx).toDouble()
            val targetTimeSec = (fraction * totalDurationSec).coerceIn(0.0, totalDurationSec)
            onWaveformScrollReleased(targetTimeSec)
        }
    }
    wasScrollInProgressState.value = isScrollInProgress
}
