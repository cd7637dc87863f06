package com.norvotia.followread.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

private val EXISTING_RECORDING_WAVE_HEIGHT_RATIO: Float = 1.1f

private val EXISTING_RECORDING_WAVE_MIN_BAR_PX: Float = 0.5f

@Composable
private fun LiveRecordingWaveform(amplitudes: List<Int>, recordColor: Color) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val centerY = h / 2f
        val maxH = h * 0.40f
        // Keeps only the newest 400 samples, so bars narrow until 400 and the window then scrolls.
        val toShow = amplitudes.takeLast(400)
        // The floor of 1 avoids dividing by zero; an empty list draws nothing.
        val barW = w / toShow.size.coerceAtLeast(1)
        val gap = barW * 0.5f
        // The cap is applied last, so on very narrow slots the 92% limit wins over the 0.4 px
        // floor.
        val effectiveBarW = gap.coerceAtLeast(0.4f).coerceAtMost(barW * 0.92f)
        toShow.forEachIndexed { index, amp ->
            val normalized = (amp.toFloat() / Short.MAX_VALUE.toFloat()).coerceIn(0f, 1f)
            // Any nonzero amplitude gets at least 1 px, so only zero or negative amplitudes are
            // skipped below.
            val barH = (normalized * maxH).coerceAtLeast(if (normalized > 0f) 1f else 0f)
            if (barH < 0.5f) return@forEachIndexed
            val x = (index + 0.5f) / toShow.size.coerceAtLeast(1) * w
            val half = effectiveBarW / 2f
            // Clamping to the canvas narrows the edge bars instead of drawing past the bounds.
            val left = (x - half).coerceAtLeast(0f)
            val right = (x + half).coerceAtMost(w)
            val cw = right - left
            drawRect(
                color = recordColor,
                topLeft = Offset(left, centerY - barH),
                size = Size(cw, barH)
            )
            drawRect(
                color = recordColor,
                topLeft = Offset(left, centerY),
                size = Size(cw, barH)
            )
        }
    }
}

/**
 * Follow-along recording waveform aligned to the **original segment timeline** (X = segment time, seconds).
 * Recording occupies the left [recordingDurationSec / originalSegmentDurationSec] of the bar row; the rest is blank.
 * After save, trims map via [trimStartSec]; playback progress still uses full-file [playbackPositionSec].
 */
@Composable
private fun ExistingRecordingWaveform(
    peaks: FloatArray,
    recordingDurationSec: Double,
    originalSegmentDurationSec: Double? = null,
    trimStartSec: Double = 0.0,
    playbackPositionSec: Double = 0.0,
    recordColor: Color
) {
    val layoutDurationSec = originalSegmentDurationSec ?: recordingDurationSec
    // About 100 bars per second of layout time, kept between 60 and 250; for example, 1.8 s gives
    // 180 bars, 0.3 s gives 60 and 4 s gives 250.
    val fineCount = (layoutDurationSec * 100).toInt().coerceIn(60, 250)
    val clamped = FloatArray(peaks.size) { peaks[it].coerceIn(0f, 1f) }
    val displayPeaks =
        if (originalSegmentDurationSec != null && originalSegmentDurationSec > 0.0) {
            resampleRecordingToOriginalTimeline(
                source = clamped,
                targetCount = fineCount,
                recordingDurationSec = recordingDurationSec,
                originalSegmentDurationSec = originalSegmentDurationSec
            )
        } else {
            resamplePeaksToTarget(clamped, fineCount)
        }
    val n = displayPeaks.size.coerceAtLeast(1)
    val idleColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    val lineColor = MaterialTheme.colorScheme.onSurface
    val lineWidthPx = with(LocalDensity.current) { 1.dp.toPx() }
    // A floor of 0.01 s keeps the divisions below from dividing by zero.
    val totalSec = recordingDurationSec.coerceAtLeast(0.01)
    // Playback position is measured over the full file, so the trim start is subtracted first; for
    // example, position 2.5 s with trim 1.0 s gives 1.5 s, clamped to 0..totalSec.
    val splitSec = (playbackPositionSec - trimStartSec).coerceAtLeast(0.0).coerceIn(0.0, totalSec)
    // Maps the first bar to time 0 and the last to totalSec; the floor of 1 covers a single bar.
    val denom = (n - 1).toFloat().coerceAtLeast(1f)
    val linePixelRatio =
        if (originalSegmentDurationSec != null) {
            (splitSec / totalSec)
        } else {
            splitSec / layoutDurationSec.coerceAtLeast(0.01)
        }
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val centerY = h / 2f
        val barW = 0.4f * (w / n)
        val clampedBarW = barW.coerceAtLeast(0.6f).coerceAtMost(0.9f * (w / n))
        for (index in 0 until n) {
            val barTime = (index.toFloat() / denom).coerceIn(0f, 1f) * totalSec
            val barColor = if (barTime < splitSec) recordColor else idleColor
            val rawLevel = if (index < displayPeaks.size) displayPeaks[index] else 0f
            // Soft curve so quiet passages stay visible while loud ones still stand out.
            val s = (0.3f * rawLevel + 0.7f * (rawLevel * rawLevel)).coerceIn(0f, 1f)
            var barH = s * (h / 2f) * EXISTING_RECORDING_WAVE_HEIGHT_RATIO
            if (barH < 1f && rawLevel > 0.01f) barH = 1f
            if (barH < EXISTING_RECORDING_WAVE_MIN_BAR_PX) continue
            val centerX = (index + 0.5f) * (w / n)
            val half = clampedBarW / 2f
            val left = (centerX - half).coerceAtLeast(0f)
            val right = (centerX + half).coerceAtMost(w)
            val cw = right - left
            drawRect(
                color = barColor,
                topLeft = Offset(left, centerY - barH / 2f),
                size = Size(cw, barH)
            )
            drawRect(
                color = barColor,
                topLeft = Offset(left, centerY),
                size = Size(cw, barH)
            )
        }
        val splitX = (linePixelRatio.coerceIn(0.0, 1.0) * w).toFloat()
        drawLine(
            color = lineColor,
            start = Offset(splitX, 0f),
            end = Offset(splitX, h),
            strokeWidth = lineWidthPx
        )
    }
}
