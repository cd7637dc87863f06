/*
 * Renders the scrollable body of a waveform player: a timeline whose content width grows with the
 * total duration, padded by half a viewport on each side so that both time 0 and the end can sit
 * under the centre line. A single offset, scrollPx, drives everything. The scroll gesture and the
 * auto-align effect write it; another effect turns it back into the time under the centre; the
 * bars, masks, tap hit-testing, A/B handles and time ticks all subtract it from their content x.
 * The flags seekInProgress and hasScrolled keep auto-align from pulling the view while the user
 * drags and for one frame after the release is reported.
 */
package com.norvotia.followread.ui.player

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.Segment
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/** WaveformView 中 BoxWithConstraints 的内容：可水平滚动的波形、A/B 标签、时间刻度与中心指示线。 */
internal class WaveformViewBoxContent(
    private val density: Density,
    private val waveformPeaks: FloatArray?,
    private val segments: List<Segment>,
    private val currentIndex: Int,
    private val sliderSeekedSec: Double?,
    private val loopMode: String,
    private val currentPositionSec: Double,
    private val isPlaying: Boolean,
    private val segmentPlayRequestKey: Long,
    private val totalDurationSec: Double,
    private val onTimeAtCenterSec: (Double) -> Unit,
    private val dpPerSecond: Float,
    private val onSliderSeekConsumed: () -> Unit,
    private val onWaveformScrollStarted: () -> Unit,
    private val onWaveformScrollReleased: (Double) -> Unit,
    private val showABLabels: Boolean,
    private val onSegmentClick: ((Int) -> Unit)?,
    private val onSegmentDoubleTap: ((Int) -> Unit)?,
    private val barWidthRatio: Float,
    private val baseColor: Color,
    private val unplayedColor: Color,
    private val currentMaskColor: Color,
    private val segmentMaskColor: Color,
    private val highlightColor: Color,
    private val onBoundaryDragging: ((Int, BoundaryEdge, Double) -> Unit)? = null,
    private val onBoundaryDragEnd: ((Int, BoundaryEdge, Double) -> Unit)? = null
) {
    /**
     * Composes the whole waveform inside the caller's BoxWithConstraints: the scope supplies
     * maxWidth for the viewport and the TopCenter alignment for the centre line. Scroll position
     * and drag flags are remembered at the call site, so the class instance carries only the
     * current inputs and callbacks.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
                val viewWidthPx = with(density) { scope.maxWidth.toPx() }
                // 全尺寸波形基于总时长动态计算内容宽度（dpPerSecond dp/秒，自动拉伸以容纳总时长），
                // 使其可以在当前视口中水平滚动以查看全部波形。
                val contentWidthPx = with(density) {
                    // Width is at least 1 dp, so a zero or negative duration still gives a
                    // non-zero contentWidthPx and the later divisions by it stay finite. Fractions
                    // are truncated: 12.34 s at 10 dp per second gives 123.4, which becomes 123
                    // dp.
                    val contentWidth = Dp(max(totalDurationSec * dpPerSecond, 1.0).toInt().coerceAtLeast(1).toFloat())
                    contentWidth.toPx()
                }
                // Blank lead-in of half a viewport, so content x 0 lies exactly under the centre
                // line when scrollPx is 0.
                val centerOffsetPx = viewWidthPx / 2f
                // The two half-viewport pads add up to one viewport, so the range equals the
                // content width. Example: a 400 px view and 900 px of content give 200 + 900 + 200
                // - 400 = 900, and at full scroll the last sample reaches the centre.
                val maxScrollPx = max(centerOffsetPx + contentWidthPx + centerOffsetPx - viewWidthPx, 0f)
                // The scroll lambda below is captured once by rememberScrollableState, so it reads
                // the limit through this holder to see new values after a resize or a duration
                // change.
                val maxScrollState = rememberUpdatedState(maxScrollPx)
                val scrollPx = remember { mutableFloatStateOf(0f) }
                val scrollableState = rememberScrollableState { delta ->
                    val prev = scrollPx.floatValue
                    // A drag to the right (positive delta) lowers scrollPx and reveals earlier
                    // time. Example: prev 100 and delta 30 give next 70. Near the edge, prev 10
                    // and delta 30 stop at 0.
                    val next = (prev - delta).coerceIn(0f, maxScrollState.value)
                    scrollPx.floatValue = next
                    // Only the part actually applied is reported as consumed (10 in the edge
                    // example), so a fling stops once it reaches either end.
                    val consumed = prev - next
                    consumed
                }

                // 每根条占 1.2dp 的步长
                val stepDp = 1.2.dp
                val stepPx = with(density) { stepDp.toPx() }
                // 固定较密的条形数量以便进行峰值缩放；如果没有峰值，使用较小的数量。
                val barCount = waveformPeaks?.takeIf { it.isNotEmpty() }?.let {
                    // Example: 3000 px of content at a 3 px step gives 1000 bars, bounded to
                    // 200..12000. There is also at least one bar per peak, so 20000 peaks yield
                    // 20000 bars, above the cap.
                    val dense = (contentWidthPx / stepPx).toInt().coerceIn(200, 12000)
                    // Without peaks the count is bounded to 50..2000 and every bar is drawn at
                    // minimum height. In both branches barCount is at least 50, so the later step
                    // division never divides by zero.
                    dense.coerceAtLeast(it.size.coerceAtLeast(1))
                } ?: (contentWidthPx / stepPx).toInt().coerceIn(50, 2000)

                // 峰值归一化（按 20% / 98% 分位数拉伸）只在 peaks 变化时执行一次，避免每帧复制并排序数组。
                val normalizedWaveformPeaks = remember(waveformPeaks) {
                    val peaks = waveformPeaks
                    if (peaks == null || peaks.isEmpty()) {
                        null
                    } else {
                        val length = peaks.size
                        // Peaks are clamped to 0..1 first, so out-of-range input cannot skew the
                        // percentiles.
                        val clipped = FloatArray(length) { i -> peaks[i].coerceIn(0f, 1f) }
                        val sorted = clipped.copyOf()
                        sorted.sort()
                        // Indices are truncated. With 11 peaks the low index is (10 * 0.20) = 2
                        // and the high index is (10 * 0.98) = 9.8, giving 9. A single peak gives
                        // index 0 for both.
                        val lowPercentile = sorted[((sorted.size - 1) * 0.20f).toInt().coerceIn(0, sorted.lastIndex)]
                        val highPercentile = sorted[((sorted.size - 1) * 0.98f).toInt().coerceIn(0, sorted.lastIndex)]
                        val normalizedLow = lowPercentile
                        // Keeps the divisor at 0.001 or more. When every peak is equal, low equals
                        // high, every value maps to 0, and all bars draw at minimum height.
                        val normalizedHigh = highPercentile.coerceAtLeast(normalizedLow + 0.001f)
                        // Values at or below the low percentile become 0 and values at or above
                        // the high percentile become 1. Example: low 0.1 and high 0.6 map 0.35 to
                        // 0.5.
                        FloatArray(length) { i ->
                            (((clipped[i] - normalizedLow).coerceAtLeast(0f)) / (normalizedHigh - normalizedLow)).coerceIn(0f, 1f)
                        }
                    }
                }

                // 用户正在拖动波形
                var seekInProgress by remember { mutableStateOf(false) }
                // 用户刚松手：在下一帧之前暂停自动对齐
                var hasScrolled by remember { mutableStateOf(false) }
                // 自动对齐目标：
                // 用户刚拖动了滑块（sliderSeekedSec）时使用请求的值；
                // 文章模式（loopMode == "article"）使用播放位置；
                // 否则，如果当前片段包含播放位置则使用位置，否则使用片段开始；
                // 没有当前片段时，句子/收藏模式对齐到第一个（收藏模式下为第一个未熟练的）片段开始；
                // 其余情况正在播放时使用播放位置，否则为 0。
                val currentSegStart = segments.getOrNull(currentIndex)
                val targetSec = when {
                    sliderSeekedSec != null -> sliderSeekedSec
                    loopMode == "article" -> currentPositionSec
                    // Both bounds are inclusive, so a position exactly at endSec still counts as
                    // inside the current segment and is followed rather than snapped back to
                    // startSec.
                    currentSegStart != null && currentPositionSec >= currentSegStart.startSec && currentPositionSec <= currentSegStart.endSec -> currentPositionSec
                    currentSegStart != null -> currentSegStart.startSec
                    (loopMode == "sentence" || loopMode == "favorite") && segments.isNotEmpty() -> {
                        val secs = if (loopMode == "favorite") {
                            segments.filter { it.isNotProficient }
                        } else {
                            segments
                        }
                        // In favourite mode, when no segment is not-proficient, the filtered list
                        // is empty and the target falls back to 0.0.
                        secs.firstOrNull()?.startSec ?: 0.0
                    }
                    isPlaying -> currentPositionSec
                    else -> 0.0
                }

                // 自动对齐：目标、片段请求、尺寸、总时长或滚动状态变化时把目标时间滚到视口中心。
                val followEnabled = isPlaying || sliderSeekedSec != null
                // When the view is not following playback or a slider seek, corrections of 2 px or
                // less are skipped, so small rounding jitter does not move a still view.
                val snapThresholdPx = 2f
                // isScrollInProgress and hasScrolled are keys, so the effect runs again when a
                // drag or fling ends and again when the one-frame hold clears, which is how
                // alignment resumes after user scrolling.
                LaunchedEffect(
                    targetSec,
                    segmentPlayRequestKey,
                    contentWidthPx,
                    viewWidthPx,
                    totalDurationSec,
                    scrollableState.isScrollInProgress,
                    hasScrolled,
                    loopMode,
                    followEnabled
                ) {
                    // Without a positive duration there is no fraction to compute, so the view is
                    // left where it is.
                    if (totalDurationSec <= 0.0) return@LaunchedEffect
                    // 用户正在拖动或刚松手时不抢夺滚动位置
                    // seekInProgress stays set until the release below is handled, so the end of a drag
                    // does not snap back to the old target before the release is reported.
                    if (scrollableState.isScrollInProgress || seekInProgress || hasScrolled) return@LaunchedEffect
                    val fraction = (targetSec / totalDurationSec).coerceIn(0.0, 1.0).toFloat()
                    // Inverse of the centre-time formula. Example: 60 s total, 15 s target, 1200
                    // px of content, 400 px view. The fraction is 0.25 and the scroll is 200 + 300
                    // - 200 = 300. The centre then sits at 300 + 200 - 200 = 300 px of content,
                    // which is 15 s.
                    val targetScroll = (centerOffsetPx + fraction * contentWidthPx - viewWidthPx / 2f).coerceIn(0f, maxScrollPx)
                    // 跟随播放/滑块时始终对齐；静止时只在偏差明显时对齐
                    if (followEnabled || abs(targetScroll - scrollPx.floatValue) > snapThresholdPx) {
                        // Written directly rather than through scrollableState, so auto-alignment
                        // never sets isScrollInProgress and is not mistaken for a user drag.
                        scrollPx.floatValue = targetScroll
                    }
                    // A non-null sliderSeekedSec also makes followEnabled true, so by this point
                    // the view has moved to the requested time before the caller is told the seek
                    // was consumed.
                    if (sliderSeekedSec != null) {
                        onSliderSeekConsumed()
                    }
                }

                // Keyed on the scroll value itself, so it runs after every scroll change, whether
                // from the user or from auto-align. Example: scroll 300, view 400, pad 200 and
                // content 1200 give (300 + 200 - 200) / 1200 = 0.25, which is 15 s of 60.
                LaunchedEffect(scrollPx.floatValue, totalDurationSec, contentWidthPx, centerOffsetPx, viewWidthPx) {
                    // 向外报告视口中心对应的时间
                    val centerSec = if (totalDurationSec > 0.0) {
                        ((scrollPx.floatValue + viewWidthPx / 2f - centerOffsetPx) / contentWidthPx).toDouble()
                            .coerceIn(0.0, 1.0) * totalDurationSec
                    } else {
                        // With no duration the centre is reported as 0.
                        0.0
                    }
                    onTimeAtCenterSec(centerSec)
                }

                // 追踪用户拖动的开始与结束，结束时报告中心时间。
                LaunchedEffect(scrollableState.isScrollInProgress) {
                    // For a scrollable with a fling behaviour, isScrollInProgress also covers the
                    // fling after the finger lifts. The release below is therefore reported once
                    // the motion has settled, not at finger-up.
                    if (scrollableState.isScrollInProgress) {
                        // Stays true until the release branch runs, which lets the end of
                        // scrolling be told apart from the initial false value on first
                        // composition.
                        seekInProgress = true
                        onWaveformScrollStarted()
                    } else if (seekInProgress) {
                        seekInProgress = false
                        // Set before the release is reported, so auto-align holds off for at least
                        // one frame while the caller reacts to the new centre time.
                        hasScrolled = true
                        val centerSec = if (totalDurationSec > 0.0) {
                            ((scrollPx.floatValue + viewWidthPx / 2f - centerOffsetPx) / contentWidthPx).toDouble()
                                .coerceIn(0.0, 1.0) * totalDurationSec
                        } else {
                            0.0
                        }
                        // Same formula as the centre-time effect above, evaluated at the final
                        // settled offset.
                        onWaveformScrollReleased(centerSec)
                    }
                }

                // 松手后等待一帧再恢复自动对齐。
                LaunchedEffect(hasScrolled) {
                    if (hasScrolled) {
                        // Suspends until the next frame is produced; only then is auto-alignment
                        // allowed again through the hasScrolled key.
                        withFrameNanos { }
                        hasScrolled = false
                    }
                }

                // Reading the state during composition makes this composable recompose on each
                // scroll change, so the draw lambdas below capture the fresh offset.
                val scrollPxLocal = scrollPx.floatValue
                // The tap pointerInput block is not restarted when scrolling (the offset is not
                // among its keys), so it reads the current offset through this holder.
                val scrollPxState = rememberUpdatedState(scrollPx.floatValue)

                // The scroll gesture covers the whole box, including the tick row, while taps are
                // only detected on the bar area.
                val scrollModifier = Modifier
                    .fillMaxSize()
                    .scrollable(
                        state = scrollableState,
                        orientation = Orientation.Horizontal,
                        flingBehavior = ScrollableDefaults.flingBehavior()
                    )

                Box(modifier = scrollModifier) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Measured bar area. A width of 0 means it has not been laid out yet, and
                        // the A/B handles wait for it.
                        var barsWidthPx by remember { mutableStateOf(0f) }
                        var barsHeightPx by remember { mutableStateOf(0f) }

                        // A/B 标签所在片段：当前片段在候选列表（收藏模式下只含未熟练片段）中时取当前片段，
                        // 否则取第一个候选片段。
                        val labelSegment = if (showABLabels && segments.isNotEmpty()) {
                            val candidates = if (loopMode == "favorite") {
                                segments.filter { it.isNotProficient }
                            } else {
                                segments
                            }
                            // Membership is checked by id because candidates may be a filtered
                            // list whose indices differ from those in segments.
                            val labelIndex = if (currentIndex in segments.indices &&
                                candidates.any { it.id == segments[currentIndex].id }
                            ) {
                                currentIndex
                            } else if (candidates.isNotEmpty()) {
                                // Maps the first candidate back to its index in the full list; if
                                // no id matches, indexOfFirst gives -1 and the fallback is 0.
                                segments.indexOfFirst { it.id == candidates.first().id }.takeIf { it >= 0 } ?: 0
                            } else {
                                -1
                            }
                            if (labelIndex >= 0) segments[labelIndex] else null
                        } else {
                            null
                        }

                        val barsModifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .onSizeChanged { size ->
                                barsWidthPx = size.width.toFloat()
                                barsHeightPx = size.height.toFloat()
                            }
                            .then(
                                if ((onSegmentClick != null || onSegmentDoubleTap != null) && totalDurationSec > 0.0 && segments.isNotEmpty()) {
                                    // 点击位置换算为时间后命中所在片段
                                    Modifier.pointerInput(
                                        onSegmentClick,
                                        onSegmentDoubleTap,
                                        totalDurationSec,
                                        segments,
                                        contentWidthPx,
                                        centerOffsetPx
                                    ) {
                                        fun segmentIndexAt(x: Float): Int {
                                            // Converts a local x to content x by adding the scroll
                                            // and removing the lead-in pad. Example: x 150, scroll
                                            // 300 and pad 200 give 250 px, which is 12.5 s of 60
                                            // over 1200 px.
                                            val tapX = x + scrollPxState.value - centerOffsetPx
                                            val sec = ((tapX / contentWidthPx.toDouble()).coerceIn(0.0, 1.0) * totalDurationSec)
                                            // Taps in the pads clamp to 0 or the total duration.
                                            // Ranges are inclusive, so on a shared edge the
                                            // earlier segment wins; a gap between segments returns
                                            // -1 and is ignored below.
                                            return segments.indexOfFirst { sec in it.startSec..it.endSec }
                                        }
                                        // With onDoubleTap set, detectTapGestures waits until a
                                        // double tap is ruled out before delivering onTap, so a
                                        // single tap responds a little later.
                                        detectTapGestures(
                                            onDoubleTap = onSegmentDoubleTap?.let { callback ->
                                                { offset: Offset ->
                                                    val hit = segmentIndexAt(offset.x)
                                                    if (hit >= 0) callback(hit)
                                                }
                                            },
                                            onTap = onSegmentClick?.let { callback ->
                                                { offset: Offset ->
                                                    val hit = segmentIndexAt(offset.x)
                                                    if (hit >= 0) callback(hit)
                                                }
                                            }
                                        )
                                    }
                                } else {
                                    Modifier
                                }
                            )
                            .drawWithContent {
                                drawContent()
                                // 片段遮罩与波形条形，均按 scrollPxLocal 平移
                                fun xOf(sec: Double): Float =
                                    centerOffsetPx + (sec / totalDurationSec).toFloat().coerceIn(0f, 1f) * contentWidthPx - scrollPxLocal

                                // barCount bars are spread evenly over the content. barWidthRatio
                                // sets how much of each step is filled, and the rest is the gap.
                                val barStepPx = contentWidthPx / barCount
                                val barWidthPx = barStepPx * barWidthRatio
                                val centerY = size.height / 2f
                                val currentSegment = if (totalDurationSec > 0.0) segments.getOrNull(currentIndex) else null

                                if (totalDurationSec > 0.0) {
                                    // Masks for the other segments are drawn first, then the
                                    // current segment's mask is painted over them. In favourite
                                    // mode, proficient segments get no mask.
                                    if (loopMode == "sentence" || loopMode == "favorite") {
                                        segments.forEachIndexed { index, seg ->
                                            if (index != currentIndex && (loopMode != "favorite" || seg.isNotProficient)) {
                                                val left = xOf(seg.startSec)
                                                drawRect(
                                                    color = segmentMaskColor,
                                                    topLeft = Offset(left, 0f),
                                                    size = Size(xOf(seg.endSec) - left, size.height)
                                                )
                                            }
                                        }
                                    }
                                    currentSegment?.let { seg ->
                                        val left = xOf(seg.startSec)
                                        drawRect(
                                            color = currentMaskColor,
                                            topLeft = Offset(left, 0f),
                                            size = Size(xOf(seg.endSec) - left, size.height)
                                        )
                                    }
                                }

                                // With no duration, the played boundary is the content start, so
                                // every bar to the right counts as unplayed.
                                val playedX = if (totalDurationSec > 0.0) xOf(currentPositionSec) else centerOffsetPx - scrollPxLocal
                                val highlightStart = currentSegment?.let { xOf(it.startSec) }
                                val highlightEnd = currentSegment?.let { xOf(it.endSec) }
                                for (i in 0 until barCount) {
                                    val x = centerOffsetPx + i * barStepPx - scrollPxLocal
                                    // Bars fully outside the visible width are skipped, so with up
                                    // to thousands of bars only the visible slice is drawn.
                                    if (x + barWidthPx < 0f || x > size.width) continue
                                    // The product is computed as a Long so it cannot overflow Int.
                                    // Example: 12000 bars over 3000 peaks puts bar 5 at 5 * 3000 /
                                    // 12000 = 1. Because barCount is at least the peak count, each
                                    // peak covers one or more bars.
                                    val amplitude = normalizedWaveformPeaks?.let { peaks ->
                                        peaks[(i.toLong() * peaks.size / barCount).toInt().coerceIn(0, peaks.lastIndex)]
                                    } ?: 0f
                                    // The minimum height is the bar width, so silent or peak-less
                                    // bars still show as small squares on the centre line.
                                    val barHeight = (size.height * amplitude).coerceAtLeast(barWidthPx)
                                    // The highlight takes precedence over played or unplayed, and
                                    // applies only when A/B labels are shown and a current segment
                                    // exists.
                                    val color = when {
                                        showABLabels && highlightStart != null && highlightEnd != null &&
                                            x >= highlightStart && x <= highlightEnd -> highlightColor
                                        x <= playedX -> baseColor
                                        else -> unplayedColor
                                    }
                                    drawRect(
                                        color = color,
                                        topLeft = Offset(x, centerY - barHeight / 2f),
                                        size = Size(barWidthPx, barHeight)
                                    )
                                }
                            }

                        Box(
                            modifier = barsModifier
                        ) {
                            // 在波形上叠加 A/B 标签，随波形一起水平滚动。
                            if (showABLabels && labelSegment != null && totalDurationSec > 0.0 && barsWidthPx > 0f) {
                                val labelList = if (loopMode == "favorite") {
                                    segments.filter { it.isNotProficient }
                                } else {
                                    segments
                                }
                                // The index is taken in the same filtered list used to pick
                                // labelSegment; it decides below whether a neighbour exists on
                                // either side.
                                val labelIndex = labelList.indexOfFirst { it.id == labelSegment.id }
                                if (labelIndex >= 0) {
                                    val startFraction = (labelSegment.startSec / totalDurationSec).toFloat().coerceIn(0f, 1f)
                                    // The end is clamped to at least the start fraction, so a
                                    // segment whose end precedes its start collapses to a single
                                    // point instead of inverting.
                                    val endFraction = (labelSegment.endSec / totalDurationSec).toFloat().coerceIn(startFraction, 1f)

                                    val startXPx = centerOffsetPx + startFraction * contentWidthPx
                                    val endXPx = centerOffsetPx + endFraction * contentWidthPx
                                    // 与相邻片段相接的一侧向内收 1px
                                    val aXPx = if (labelIndex > 0) startXPx + 1f else startXPx
                                    val bXPx = if (labelIndex < labelList.size - 1) endXPx - 1f else endXPx
                                    // Both handles are converted to screen x by subtracting the
                                    // same scroll offset as the bars, so they move with the
                                    // waveform.
                                    val aOffsetPx = aXPx - scrollPxLocal
                                    val bOffsetPx = bXPx - scrollPxLocal
                                    // Dragging the A handle edits the segment's startSec and
                                    // dragging the B handle edits its endSec; each handle passes
                                    // its own edge time as the drag's starting value.
                                    Text(
                                        text = "A",
                                        color = Color.White,
                                        style = MaterialTheme.typography.labelMedium,
                                        modifier = Modifier
                                            .align(Alignment.CenterStart)
                                            .offset(SegmentLeftOffset(aOffsetPx))
                                            .then(boundaryDrag(labelIndex, BoundaryEdge.A, labelSegment.startSec, contentWidthPx))
                                    )
                                    Text(
                                        text = "B",
                                        color = Color.White,
                                        style = MaterialTheme.typography.labelMedium,
                                        modifier = Modifier
                                            .align(Alignment.CenterStart)
                                            .offset(SegmentRightOffset(bOffsetPx))
                                            .then(boundaryDrag(labelIndex, BoundaryEdge.B, labelSegment.endSec, contentWidthPx))
                                    )
                                }
                            }
                        }

                        // 时间刻度
                        val tickColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                        val tickLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                        val tickLabelFontSize = MaterialTheme.typography.labelSmall.fontSize
                        val tickLengthPx = with(density) { 6.dp.toPx() }
                        val tickGapPx = with(density) { 2.dp.toPx() }
                        val tickLabelTextPx = with(density) { tickLabelFontSize.toPx() }
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp)
                                .height(24.dp)
                        ) {
                            if (totalDurationSec <= 0.0) return@Canvas
                            // Example: 60 s over 1200 px gives 20 px per second.
                            val pxPerSec = contentWidthPx / totalDurationSec.toFloat()
                            // 按整秒取刻度步长，使相邻标签至少相隔约三个字宽
                            val labelStepSec = max(1, ceil(tickLabelTextPx * 3f / pxPerSec).toInt())
                            // The paint is rebuilt on every draw pass, so it always picks up the
                            // current theme colour and font size.
                            val paint = Paint().apply {
                                isAntiAlias = true
                                color = tickLabelColor.toArgb()
                                textSize = tickLabelTextPx
                            }
                            // The duration is truncated, so a final partial second gets no tick of
                            // its own.
                            val totalSec = totalDurationSec.toInt()
                            for (sec in 0..totalSec step labelStepSec) {
                                val x = centerOffsetPx + sec * pxPerSec - scrollPxLocal
                                // The left margin of three text widths keeps a label visible while
                                // its tick has just scrolled off the left edge but its text has
                                // not.
                                if (x < -tickLabelTextPx * 3f || x > size.width) continue
                                drawLine(
                                    color = tickColor,
                                    start = Offset(x, 0f),
                                    end = Offset(x, tickLengthPx),
                                    strokeWidth = 1f
                                )
                                // Minutes are not wrapped into hours: 125 s becomes "2:05" and
                                // 3725 s becomes "62:05".
                                val label = "%d:%02d".format(sec / 60, sec % 60)
                                drawIntoCanvas { canvas ->
                                    canvas.nativeCanvas.drawText(
                                        label,
                                        x + tickGapPx,
                                        tickLengthPx + tickGapPx + tickLabelTextPx,
                                        paint
                                    )
                                }
                            }
                        }
                    }
                }

                // 视口中心指示线
                Box(
                    modifier = with(scope) { Modifier.align(Alignment.TopCenter) }
                        .padding(top = 6.dp)
                        .height(64.dp)
                        .width(1.dp)
                        .background(MaterialTheme.colorScheme.onSurface)
                )
    }

    // The A/B labels are the boundary handles: dragging one moves that edge of the labelled sentence
    // by the dragged distance on the timeline, reported while dragging and once at the end.
    private fun boundaryDrag(index: Int, edge: BoundaryEdge, edgeSec: Double, contentWidthPx: Float): Modifier {
        // Without an end callback no drag is attached at all, even when onBoundaryDragging is set.
        val onEnd = onBoundaryDragEnd ?: return Modifier
        // The keys restart the gesture when the edge time changes, for example after the caller
        // applies an edit, so the next drag starts from the new value.
        return Modifier.pointerInput(index, edge, edgeSec, contentWidthPx, totalDurationSec) {
            // Accumulates the dragged time across a drag and is reset to the edge time at each
            // drag start. Example: 10 px of movement over 1200 px for 60 s adds 0.5 s. The value
            // is clamped to 0..totalDurationSec but not checked against the segment's other edge.
            var sec = edgeSec
            detectHorizontalDragGestures(
                onDragStart = { sec = edgeSec },
                onDragEnd = { onEnd(index, edge, sec) },
                onHorizontalDrag = { change, dx ->
                    change.consume()
                    sec = (sec + dx / contentWidthPx * totalDurationSec).coerceIn(0.0, totalDurationSec)
                    onBoundaryDragging?.invoke(index, edge, sec)
                },
            )
        }
    }
}
