/*
 * Builds the player's waveform strip and two helpers: a minute-second time formatter and a chip
 * that adjusts on a tap or repeatedly while held. WaveformView picks the theme colors, then shows
 * either a placeholder or the scrolling waveform content. It passes the segments, playback
 * position, seek requests and callbacks on to WaveformViewBoxContent, adding a fixed scale and bar
 * width ratio. MicroAdjustChip pairs a press handler that toggles a flag with an effect keyed on
 * that flag, which runs the repeat loop, while the chip's own click handles a short tap.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.Segment
import kotlinx.coroutines.delay

/** 秒数格式化为 m:ss，负数按 0 处理 */
fun formatTime(sec: Double): String {
    // toInt truncates toward zero, so 125.7 becomes 125 and -3.2 becomes -3 and then 0.
    val total = sec.toInt().coerceAtLeast(0)
    // Minutes are not capped at 59: 125 gives "2:05", and 3725 gives "62:05".
    return "%d:%02d".format(total / 60, total % 60)
}

/** 微调按钮芯片：点击触发一次；长按 500ms 后每 80ms 触发一次，松手停 */
@Composable
fun MicroAdjustChip(
    prefix: String,
    arrowLeft: Boolean,
    enabled: Boolean,
    onAdjust: () -> Unit
) {
    // Written only by the press handler below; each change restarts the effect keyed on it.
    val pressed = remember { mutableStateOf(false) }
    // Records that the hold already fired, so the chip's click on release does not add one more
    // adjustment.
    val longFired = remember { mutableStateOf(false) }
    // A new key cancels the running coroutine, so a release during the 500 ms wait ends it before
    // any adjustment fires.
    LaunchedEffect(pressed.value) {
        if (!pressed.value) {
            longFired.value = false
            return@LaunchedEffect
        }
        // Cleared at the start of each press, so a tap after an earlier long hold still reaches
        // onAdjust through the click.
        longFired.value = false
        delay(500L)
        // Set before the first repeat, so the click that follows the release is suppressed.
        longFired.value = true
        onAdjust()
        // The loop also ends by cancellation when pressed turns false. A 700 ms hold fires at 500,
        // 580 and 660 ms, which is three calls.
        while (pressed.value) {
            delay(80L)
            onAdjust()
        }
    }
    // When disabled, no press handler is attached, so pressed stays false and nothing repeats.
    val tapMod = if (enabled) {
        Modifier.pointerInput(Unit) {
            detectTapGestures(onPress = {
                pressed.value = true
                tryAwaitRelease()
                pressed.value = false
            })
        }
    } else {
        Modifier
    }
    Box(modifier = tapMod, contentAlignment = Alignment.TopStart) {
        // A short press reaches onAdjust only through this onClick, because longFired is still
        // false at that point.
        FilterChip(
            selected = false,
            onClick = { if (enabled && !longFired.value) onAdjust() },
            label = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(prefix)
                    Icon(
                        if (arrowLeft) Icons.Filled.ArrowBack else Icons.Filled.ArrowForward,
                        contentDescription = if (arrowLeft) "左" else "右",
                        modifier = Modifier.size(16.dp)
                    )
                }
            },
            enabled = enabled
        )
    }
}

/**
 * Takes no height of its own beyond the default below. currentIndex, the seek and scroll callbacks
 * and the boundary callbacks pass through unchanged.
 */
@Composable
fun WaveformView(
    modifier: Modifier = Modifier,
    segments: List<Segment>,
    currentIndex: Int,
    currentDisplayIndex: Int = currentIndex,
    totalDurationSec: Double,
    currentPositionSec: Double = 0.0,
    isPlaying: Boolean = false,
    /** 整段播放请求的计数 Key */
    segmentPlayRequestKey: Long = 0L,
    /** 循环模式 Key */
    loopMode: String = "",
    /** 是否显示 A/B 标签 */
    showABLabels: Boolean = false,
    /** 音频波形振幅峰值 */
    waveformPeaks: FloatArray? = null,
    /** 外部 seek 的目标时间（秒），消费后回调 onSliderSeekConsumed */
    sliderSeekedSec: Double? = null,
    onSliderSeekConsumed: () -> Unit = {},
    /** 波形中心对应时间（秒）回调 */
    onTimeAtCenterSec: (Double) -> Unit = {},
    /** 用户手动滚动波形开始 */
    onWaveformScrollStarted: () -> Unit = {},
    /** 用户手动滚动波形结束 */
    onWaveformScrollReleased: (Double) -> Unit = {},
    onSegmentClick: ((Int) -> Unit)? = null,
    onSegmentDoubleTap: ((Int) -> Unit)? = null,
    onBoundaryDragging: ((Int, BoundaryEdge, Double) -> Unit)? = null,
    onBoundaryDragEnd: ((Int, BoundaryEdge, Double) -> Unit)? = null
) {
    // These five colors map in order to baseColor, unplayedColor, currentMaskColor,
    // segmentMaskColor and highlightColor.
    val playedColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
    val unplayedColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    val currentSegColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
    val otherSegColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
    val abTextColor = MaterialTheme.colorScheme.primary
    // The 100 dp height is added only when the caller passes the bare Modifier; with any other
    // modifier, the caller's modifier alone sets the height.
    Surface(
        modifier = modifier.fillMaxWidth().then(if (modifier == Modifier) Modifier.height(100.dp) else Modifier),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    ) {
        // WaveformViewBoxContent is only composed with a positive duration. Zero or negative shows the
        // placeholder instead.
        if (totalDurationSec <= 0.0) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "暂无波形数据",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            // Density is read in this scope and handed to WaveformViewBoxContent as a parameter.
            val density = LocalDensity.current
            // Supplies the scope whose constraints give the content its available size.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Returns a function of the BoxWithConstraints scope, which is invoked with this.
                // At 75 dp per second, 10 s of audio spans 750 dp.
                WaveformViewBoxContent(
                    density = density,
                    waveformPeaks = waveformPeaks,
                    segments = segments,
                    currentIndex = currentIndex,
                    sliderSeekedSec = sliderSeekedSec,
                    loopMode = loopMode,
                    currentPositionSec = currentPositionSec,
                    isPlaying = isPlaying,
                    segmentPlayRequestKey = segmentPlayRequestKey,
                    totalDurationSec = totalDurationSec,
                    onTimeAtCenterSec = onTimeAtCenterSec,
                    dpPerSecond = 75f,
                    onSliderSeekConsumed = onSliderSeekConsumed,
                    onWaveformScrollStarted = onWaveformScrollStarted,
                    onWaveformScrollReleased = onWaveformScrollReleased,
                    showABLabels = showABLabels,
                    onSegmentClick = onSegmentClick,
                    onSegmentDoubleTap = onSegmentDoubleTap,
                    barWidthRatio = 0.35f,
                    baseColor = playedColor,
                    unplayedColor = unplayedColor,
                    currentMaskColor = currentSegColor,
                    segmentMaskColor = otherSegColor,
                    highlightColor = abTextColor,
                    onBoundaryDragging = onBoundaryDragging,
                    onBoundaryDragEnd = onBoundaryDragEnd
                )(this)
            }
        }
    }
}
