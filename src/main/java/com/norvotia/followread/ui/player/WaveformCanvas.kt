/*
 * Draws a segment's waveform as vertical bars with a playhead line. Each bar gets a time in the
 * segment from its index. Its amplitude comes from the PCM peaks when they are enabled and cover
 * that index, otherwise from a synthetic per-word pulse. The amplitude is reshaped to shrink weak
 * values, and the bar is colored by whether its time comes before the split point, where the line
 * is then drawn.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.sin

/** 波形绘制（支持 PCM 峰值与程序示意） */
private class WaveformCanvas(
        private val barCount: Int,
        private val barWidthRatio: Float,
        private val segDuration: Double,
        private val usePcmPeaks: Boolean,
        private val displayPeaks: FloatArray,
        private val wordDurationSec: Double,
        private val splitSecInSegment: Double,
        private val baseColor: Color,
        private val unplayedColor: Color,
        private val lineColor: Color,
        private val lineStrokeWidthPx: Float,
    ) : (DrawScope) -> Unit {
        override fun invoke(canvas: DrawScope) {
                val w = canvas.size.width
                val h = canvas.size.height
                val cy = h / 2f
                val step = w / barCount
                // Width follows the ratio but stays between 0.6 px and 90% of the slot; width 300
                // with 60 bars gives step 5, so ratio 0.5 gives 2.5 px.
                val barWidthPx = (barWidthRatio * step).coerceAtLeast(0.6f).coerceAtMost(step * 0.9f)
                // Keeps a single bar from dividing by zero; otherwise the first bar maps to time 0
                // and the last to segDuration.
                val denomN = (barCount - 1).toFloat().coerceAtLeast(1f)
                for (i in 0 until barCount) {
                    val R = (i.toFloat() / denomN).coerceIn(0f, 1f)
                    val t = R * segDuration
                    val baseAmp =
                        if (usePcmPeaks && i < displayPeaks.size) {
                                displayPeaks[i].coerceIn(0f, 1f)
                            } else {
                                val phaseTime = t
                                val T = wordDurationSec
                                // Splits the time into word-length periods; p is the position in
                                // the current one, and a zero wordDurationSec makes p NaN or
                                // infinite, giving 0.
                                val wordIndex = (phaseTime / T).toInt()
                                val localTime = phaseTime - wordIndex * T
                                val p = localTime / T
                                if (p in 0.0..1.0) {
                                    // After the silent attack the pulse climbs from 0.2 to 0.8 at
                                    // p = 0.5 and falls back to 0.2 at p = 0.94.
                                    val attack = 0.06
                                    val v =
                                        sin((p - attack).coerceAtLeast(0.0) / 0.88 * Math.PI) * 0.6 + 0.2
                                    v.toFloat()
                                } else 0f
                            }
                    // 非线性映射：压低弱幅度，突出峰值
                    val mapped =
                        (0.30f * baseAmp + 0.70f * baseAmp * baseAmp).coerceIn(0f, 1f)
                    // Height is at most 55% of the canvas and at least 1 px; baseAmp 0.8 maps to
                    // 0.688, so h = 100 gives about 37.8 px.
                    val barHeight = (mapped * (h / 2f) * 1.1f).coerceAtLeast(1f)
                    val cxStart =
                        ((i + 0.5f) * step - barWidthPx / 2f).coerceAtLeast(0f)
                    val cxEnd = ((i + 0.5f) * step + barWidthPx / 2f).coerceAtMost(w.toFloat())
                    val played = t < splitSecInSegment
                    canvas
                        .drawRect(
                            color = if (played) baseColor else unplayedColor,
                            topLeft =
                                Offset(
                                    cxStart,
                                    (cy - barHeight / 2f),
                                ),
                            size =
                                Size(
                                    width = (cxEnd - cxStart),
                                    height = barHeight,
                                ),
                        )
                }
                val segT = (splitSecInSegment / segDuration).toFloat().coerceIn(0f, 1f)
                val lineX = segT * w
                canvas.drawLine(
                    color = lineColor,
                    start = Offset(lineX, 0f),
                    end = Offset(lineX, h),
                    strokeWidth = lineStrokeWidthPx,
                )
            }
    }
