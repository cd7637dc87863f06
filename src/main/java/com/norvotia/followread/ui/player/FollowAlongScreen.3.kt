package com.norvotia.followread.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.audio.WaveformPeakResult

@Composable
private fun SegmentWaveformView(
    result: WaveformPeakResult?,
    segment: Segment?,
    currentPositionSec: Double = 0.0,
    modifier: Modifier = Modifier
) {

    val playedColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
    val unplayedColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    val dividerColor = MaterialTheme.colorScheme.onSurface
    val density = LocalDensity.current
    val dividerThickness = with(density) { 1.dp.toPx() }
    val barWidthRatio = 0.4f
    Surface(modifier = modifier, color = Color(0xFFF0F4F8)) {
        // A non-positive duration would make the index division below meaningless, so it falls
        // back to the placeholder text.
        if (result == null || segment == null || result.durationSec <= 0) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val emptyColor = MaterialTheme.colorScheme.onSurfaceVariant
                Text("暂无波形", color = emptyColor, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            val peaks = result.peaks
            val duration = result.durationSec
            val startSec = segment.startSec.coerceIn(0.0, duration)
            val endSec = segment.endSec.coerceIn(0.0, duration)
            val segDuration = (endSec - startSec).coerceAtLeast(0.01)
            // Maps seconds to peak indices proportionally. For example, with 10 s and 200 peaks,
            // 2.5 s gives index 50.
            val startIdx = (startSec / duration * peaks.size).toInt().coerceIn(0, peaks.size - 1)
            val endIdx = (endSec / duration * peaks.size).toInt().coerceIn(0, peaks.size - 1)
            // Segments that collapse to one index or invert yield no peaks, so resampling returns
            // an all-zero waveform.
            val segmentPeaks = if (endIdx > startIdx) {
                peaks.slice(startIdx..endIdx).toFloatArray()
            } else {
                FloatArray(0)
            }
            val segmentMax = segmentPeaks.maxOrNull()
            // An empty slice has no max, so the scale is 1. The 0.001 floor keeps the division
            // from hitting zero.
            val segmentScaleMax = segmentMax?.coerceAtLeast(0.001f) ?: 1f
            val segmentPeaksNormalized = segmentPeaks.map { (it / segmentScaleMax).coerceIn(0f, 1f) }.toFloatArray()
            // False for silent or near-silent slices, where normalized bars would all be under 1%.
            val segmentHasEnoughAmplitude = segmentScaleMax > 0.001f &&
                segmentPeaksNormalized.any { it >= 0.01f }
            // Uses 100 bars per second, clamped to 60..250. A 1.2 s segment gives 120 bars, and 3
            // s gives 250.
            val resampleCount = (100 * segDuration).toInt().coerceIn(60, 250)
            val sourcePeaks = segmentPeaksNormalized
            val resampledPeaks = resamplePeaksToTarget(sourcePeaks, resampleCount)
            val peaksCount = resampledPeaks.size.coerceAtLeast(1)
            // Clamped so the played portion never falls before the segment start or past its end.
            val positionInSegment = (currentPositionSec - startSec).coerceIn(0.0, segDuration)
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 6.dp),
                onDraw = SegmentWaveformDraw(
                    peaksCount = peaksCount,
                    barWidthRatio = barWidthRatio,
                    segmentHasEnoughAmplitude = segmentHasEnoughAmplitude,
                    resampledPeaks = resampledPeaks,
                    extraTopOffset = 0.28,
                    segDuration = segDuration,
                    positionInSegment = positionInSegment,
                    playedColor = playedColor,
                    unplayedColor = unplayedColor,
                    dividerColor = dividerColor,
                    dividerThickness = dividerThickness
                )
            )
        }
    }
}

/** Spreads the recording's peaks evenly over [targetCount] bars by nearest-index lookup. */
private fun resampleRecordingToOriginalTimeline(
    source: FloatArray,
    targetCount: Int,
    recordingDurationSec: Double,
    originalSegmentDurationSec: Double
): FloatArray {
    if (source.isEmpty()) return FloatArray(targetCount.coerceAtLeast(1)) { 0f }
    // A non-positive target returns the input array itself.
    if (targetCount <= 0) return source

    val resampledTime = FloatArray(targetCount)
    // The floor of 1 avoids dividing by zero when targetCount is 1. The first and last bars hit
    // the first and last samples.
    val invMax = (targetCount - 1).toFloat().coerceAtLeast(1f)
    for (i in 0 until targetCount) {
        val normalizedTimeline = (i / invMax).coerceIn(0f, 1f)
        val sourceIdx = (normalizedTimeline * (source.size - 1))
            .toInt()
            .coerceIn(0, source.lastIndex)
        resampledTime[i] = source[sourceIdx]
    }
    return resampledTime
}

/** Downsamples by taking each bucket's maximum; upsamples by nearest-index lookup. */
private fun resamplePeaksToTarget(source: FloatArray, targetCount: Int): FloatArray {
    if (source.isEmpty()) return FloatArray(targetCount.coerceAtLeast(1)) { 0f }
    // Equal sizes return the same array, not a copy.
    if (source.size == targetCount) return source
    val out = FloatArray(targetCount)
    if (source.size >= targetCount) {
        for (i in 0 until targetCount) {
            val startIdx = (i.toFloat() / targetCount * source.size).toInt().coerceIn(0, source.size - 1)
            // The exclusive bucket end may equal size. For example, 500 samples into 200 bars
            // gives bar 0 covering indices 0..1.
            val endIdx = ((i + 1).toFloat() / targetCount * source.size).toInt().coerceIn(0, source.size)
            out[i] = if (endIdx <= startIdx) source[startIdx] else (startIdx until endIdx).maxOf { source[it] }
        }
    } else {
        val invMax = (targetCount - 1).coerceAtLeast(1).toFloat()
        for (i in 0 until targetCount) {
            val normalized = i.toFloat() / invMax
            val sourceIdx = (normalized * (source.size - 1)).toInt().coerceIn(0, source.size - 1)
            out[i] = source[sourceIdx]
        }
    }
    return out
}
