/*
 * Maps a target time to the scroll offset that puts it at the viewport centre, which is the
 * inverse of the centre-to-time mapping used on release, and scrolls only when the gap exceeds the
 * threshold.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlin.math.abs

/** 同步波形滚动到目标时间，偏差超过阈值才执行滚动；不触发 onTimeAtCenterSec。 */
private suspend inline fun syncWaveformScroll(
    totalDurationSec: Double,
    scrollableState: ScrollableState,
    shouldScroll: Boolean,
    contentLeadPaddingPx: Float,
    targetTimeSec: Double,
    virtualContentWidthPx: Float,
    canvasWidthPx: Float,
    maxScrollPx: Float,
    scrollThresholdPx: Float,
    sliderSeekedSec: Double?,
    onSliderSeekConsumed: () -> Unit,
    skipNextScrollByUserReleaseState: MutableState<Boolean>,
    scrollXState: MutableFloatState,
) {
    // Returns during a user scroll, or while the skip flag raised on release is still set and not
    // yet cleared by clearSkipNextScrollAfterDelay.
    if (totalDurationSec <= 0.0 || scrollableState.isScrollInProgress || skipNextScrollByUserReleaseState.value) return
    if (!shouldScroll) return
    val fraction = (targetTimeSec / totalDurationSec).toFloat()
    // Example: 24 s of 60 s, lead padding 100, virtual width 1000 and canvas 400 give 100 + 400 -
    // 200 = 300, which is then clamped to 0..maxScrollPx.
    val targetScrollX = ((contentLeadPaddingPx + fraction * virtualContentWidthPx) - canvasWidthPx / 2f)
        .coerceIn(0f, maxScrollPx)
    val currentScrollX = scrollXState.floatValue
    if (abs(currentScrollX - targetScrollX) > scrollThresholdPx) {
        val delta = currentScrollX - targetScrollX
        scrollableState.scroll(MutatePriority.Default) { scrollBy(delta) }
    }
    if (sliderSeekedSec != null) onSliderSeekConsumed()
}
