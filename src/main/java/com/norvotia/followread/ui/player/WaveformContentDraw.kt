/*
 * Draws a bar-style audio waveform across a horizontally scrolled virtual content width, then
 * draws the node's own content on top. Each bar index maps to a time ratio, and that ratio maps to
 * an x position offset by lead padding and the scroll amount. Only bars overlapping the screen are
 * drawn; bars before the current playback position get the played colour. Bar heights come from
 * interpolated peak data when it exists, otherwise from a synthetic per-word envelope that stays
 * flat near segment boundaries. In the sentence, favorite, or article-with-labels loop modes,
 * translucent segment masks follow, and the active segment's bars are redrawn in the highlight
 * colour inside a clip.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import com.norvotia.followread.api.models.Segment
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

internal class WaveformContentDraw(
    private val barCount: Int,
    private val virtualContentWidthPx: Float,
    private val barWidthRatio: Float,
    private val displayWaveformPeaks: FloatArray?,
    private val baseColor: Color,
    private val unplayedColor: Color,
    private val currentPositionSec: Double,
    private val loopMode: String,
    private val showABLabels: Boolean,
    private val segments: List<Segment>,
    private val currentIndex: Int,
    private val totalDurationSec: Double,
    private val leadPaddingPx: Float,
    private val scrollDrawX: Float,
    private val currentMaskColor: Color,
    private val segmentMaskColor: Color,
    private val highlightColor: Color
) : (ContentDrawScope) -> Unit {
    /**
     * Pure helpers: every value they use arrives as a parameter, so they share no state with the
     * instance.
     */
    private companion object {
        /** 段首/段尾附近视为间隙的容差（秒）。 */
        private const val SEGMENT_GAP_TOLERANCE_SEC = 0.04

        /**
         * 无峰值数据时，按固定词长生成的伪词包络振幅。
         */
        private fun wordAmp(
            wordSec: Double,
            currentClearAmp: Float,
            baseAmp: Float,
            segments: List<Segment>,
            tSec: Double,
        ): Float {
            // Time is cut into fixed pseudo-words of wordSec seconds; inWord is the 0..1 position
            // inside the current word. Example: wordSec 0.28 and tSec 1.0 give word 3 and inWord
            // about 0.571.
            if (isInSegmentGap(segments, tSec)) return 0f
            val word = (tSec / wordSec).toInt()
            val inWord = ((tSec - word * wordSec) / wordSec)
            // Negative tSec truncates to word 0 and yields a negative inWord, which is silent
            // here.
            if (inWord < 0.0 || inWord > 1.0) return 0f

            // 词内包络：上限由词序号哈希决定，约三分之一的词带双峰。
            val hash = (word * 31).hashCode() and 0xff
            val envCap = (hash % 45) / 100f + 0.35f
            val multiPeak = (hash % 3 == 0)
            // The outer 6% at each end of a word is silent, which separates adjacent words; the
            // single-peak sine maps 0.06..0.94 onto 0..π.
            var env = if (inWord < 0.06 || inWord > 0.94) {
                0f
            } else if (multiPeak && inWord in 0.25..0.75) {
                // 双峰词在中段叠加第二个峰
                val p1 = kotlin.math.sin((inWord - 0.06) / 0.32 * Math.PI).toFloat() * 0.55f
                // The second peak only contributes from inWord 0.50 onward, and negative sine
                // values are clamped away.
                val p2 = kotlin.math.sin((inWord - 0.50) / 0.40 * Math.PI).toFloat()
                    .coerceAtLeast(0f) * 0.65f
                (p1 + p2).coerceIn(0f, 1f)
            } else {
                kotlin.math.sin((inWord - 0.06) / 0.88 * Math.PI).toFloat()
            }
            // The 0.10 lift keeps a silent word edge at 0.10, which is still below the clear
            // threshold and so still returns zero.
            env = (envCap * env + 0.10f).coerceIn(0f, 1f)
            // 低于阈值的振幅归零，其余减去底噪后取平方，拉开高低对比。
            if (env < currentClearAmp) return 0f
            // Example: env 0.5 with baseAmp 0.15 gives linear (0.5 - 0.15)/0.85 ≈ 0.412, and
            // squaring returns about 0.17.
            val linear = (env - baseAmp).coerceAtLeast(0f) / (1f - baseAmp)
            return (linear * linear).coerceIn(0f, 1f)
        }

        /** 句间/间隙时保持平坦：段首或段尾附近视为间隙。 */
        private fun isInSegmentGap(segments: List<Segment>, tSec: Double): Boolean {
            // Without segments no time counts as a gap.
            if (segments.isEmpty()) return false
            val tolerance = SEGMENT_GAP_TOLERANCE_SEC
            // Every segment is scanned for each bar, so the cost grows with bar count times
            // segment count; a time within ±0.04 s of any start or end is a gap.
            segments.forEach { seg ->
                if (tSec >= seg.startSec - tolerance && tSec <= seg.startSec + tolerance) return true
                if (tSec >= seg.endSec - tolerance && tSec <= seg.endSec + tolerance) return true
            }
            return false
        }

        private fun samplePeakAtRatio(peaks: FloatArray?, ratio: Float): Float {
            if (peaks == null) return 0f
            if (peaks.isEmpty()) return 0f
            // A single peak applies to the whole track regardless of ratio.
            if (peaks.size == 1) return peaks[0].coerceIn(0f, 1f)

            val clamped = ratio.coerceIn(0f, 1f)
            // Linear interpolation between neighbouring peaks. Example: 5 peaks and ratio 0.3 give
            // posF 1.2, i0 1, i1 2, t 0.2, so the result is 0.8·peaks[1] + 0.2·peaks[2].
            val posF = clamped * (peaks.size - 1)
            // 将索引范围收敛到安全区间，避免越界。
            val i0 = posF.toDouble().let { Math.floor(it) }.toFloat().toInt().coerceIn(0, peaks.lastIndex)
            // At ratio 1 both indices are the last one, so the read cannot overrun the array.
            val i1 = (i0 + 1).coerceAtMost(peaks.lastIndex)
            val t = (posF - i0).coerceIn(0f, 1f)
            return (peaks[i0] * (1f - t) + peaks[i1] * t).coerceIn(0f, 1f)
        }

        /**
         * 将可见的内容坐标区间转换为可能贡献像素的 bar 索引范围（两侧按半个 bar 宽外扩）。
         * 返回 inclusive 范围；没有可见 bar 时返回 null。
         */
        private fun visibleBarIndexRangeInclusive(
            virtualContentWidthPx: Float,
            barCount: Int,
            leadPaddingPx: Float,
            barWidth: Float,
            barSteps: Float,
            visibleStartX: Float,
            visibleEndX: Float
        ): IntRange? {
            // This inverts the bar centre formula cx = leadPadding + (i / barSteps) · width,
            // padding the span by half a bar on each side so partly visible bars are kept.
            // Example: width 1000, barSteps 99, bar width 4, no padding, visible 0..360 gives
            // floor(-0.198) = -1, clamped to 0, and ceil(35.84) = 36.
            if (virtualContentWidthPx <= 0f || barCount <= 0) return null
            val halfTail = barWidth / 2f
            val minIndex = floor(((visibleStartX - leadPaddingPx - halfTail) / virtualContentWidthPx * barSteps).toDouble()).toFloat().toInt()
            val maxIndex = ceil(((visibleEndX - leadPaddingPx + halfTail) / virtualContentWidthPx * barSteps).toDouble()).toFloat().toInt()
            val safeMinIndex = minIndex.coerceIn(0, barCount - 1)
            val safeMaxIndex = maxIndex.coerceIn(0, barCount - 1)
            // After clamping, null appears only when the clamped start index exceeds the clamped
            // end, for example with inverted bounds.
            if (safeMinIndex > safeMaxIndex) return null
            return safeMinIndex..safeMaxIndex
        }

        private fun drawBarForIndex(
            barSteps: Float,
            totalDurationSec: Double,
            hasPeaks: Boolean,
            half: Float,
            barWidth: Float,
            scrollDrawX: Float,
            leadPaddingPx: Float,
            virtualContentWidthPx: Float,
            screenWidth: Float,
            drawScope: ContentDrawScope,
            peaks: FloatArray?,
            wordSec: Double,
            currentClearAmp: Float,
            baseAmp: Float,
            segments: List<Segment>,
            i: Int,
            bandColor: Color
        ) {
            val tColor = i.toFloat()
            // Because barSteps is barCount - 1, the first bar sits at ratio 0 and the last at
            // ratio 1; this is the same ratio the visible-range math and the played colour use.
            val r = (tColor / barSteps).coerceIn(0f, 1f)
            val tSec = r * totalDurationSec
            val peak = if (hasPeaks) samplePeakAtRatio(peaks, r) else
                wordAmp(wordSec, currentClearAmp, baseAmp, segments, tSec)
            // 有峰值数据时以平方根为主、混合一点线性；无峰值时以平方为主，拉开高低对比。
            val viz = if (hasPeaks) {
                // Example: peak 0.25 with real peaks gives 0.75·0.5 + 0.25·0.25 ≈ 0.44; the same
                // value from the synthetic envelope gives 0.3·0.25 + 0.7·0.0625 ≈ 0.12.
                val s = sqrt(peak.toDouble()).toFloat()
                (0.75f * s + 0.25f * peak).coerceIn(0f, 1f)
            } else {
                (0.3f * peak + 0.7f * peak * peak).coerceIn(0f, 1f)
            }
            // Bars are at least 1 px tall and at most 1.1·half, centred on the vertical midline.
            val barH = max(1f, viz * half * 1.10f)

            val cx = leadPaddingPx + r * virtualContentWidthPx
            // Bars are cropped to the screen horizontally; after cropping, an empty width means
            // the bar is off-screen and is skipped.
            val left = (cx - barWidth / 2f - scrollDrawX).coerceAtLeast(0f)
            val right = (cx + barWidth / 2f - scrollDrawX).coerceAtMost(screenWidth)

            if (right <= left) return

            drawScope.drawRect(
                color = bandColor,
                topLeft = Offset(left, half - barH / 2f),
                size = Size(right - left, barH)
            )
        }

        private fun drawBarWave(
            half: Float,
            screenWidth: Float,
            barWidth: Float,
            scrollDrawX: Float,
            leadPaddingPx: Float,
            virtualContentWidthPx: Float,
            drawScope: ContentDrawScope,
            peaks: FloatArray?,
            barCount: Int,
            barSteps: Float,
            wordSec: Double,
            currentClearAmp: Float,
            baseAmp: Float,
            segments: List<Segment>,
            baseColor: Color,
            unplayedColor: Color,
            currentPositionSec: Double,
            totalDurationSec: Double,
            hasPeaks: Boolean,
        ) {
            // The visible span is the whole screen translated into content coordinates by the
            // scroll amount.
            val range = visibleBarIndexRangeInclusive(
                virtualContentWidthPx = virtualContentWidthPx,
                barCount = barCount,
                leadPaddingPx = leadPaddingPx,
                barWidth = barWidth,
                barSteps = barSteps,
                visibleStartX = scrollDrawX,
                visibleEndX = scrollDrawX + screenWidth
            )
            val b0 = range?.first ?: return
            val b1 = range.last
            for (i in b0..b1) {
                val tColor = i.toFloat()
                val r = (tColor / barSteps).coerceIn(0f, 1f)
                // The comparison is strict, so a bar whose time equals the playback position still
                // uses the unplayed colour.
                val color = if (r * totalDurationSec < currentPositionSec) baseColor else unplayedColor
                drawBarForIndex(
                    barSteps = barSteps,
                    totalDurationSec = totalDurationSec,
                    hasPeaks = hasPeaks,
                    half = half,
                    barWidth = barWidth,
                    scrollDrawX = scrollDrawX,
                    leadPaddingPx = leadPaddingPx,
                    virtualContentWidthPx = virtualContentWidthPx,
                    screenWidth = screenWidth,
                    drawScope = drawScope,
                    peaks = peaks,
                    wordSec = wordSec,
                    currentClearAmp = currentClearAmp,
                    baseAmp = baseAmp,
                    segments = segments,
                    i = i,
                    bandColor = color
                )
            }
        }

        private fun drawBarWaveSingleInClip(
            half: Float,
            screenWidth: Float,
            barWidth: Float,
            scrollDrawX: Float,
            leadPaddingPx: Float,
            virtualContentWidthPx: Float,
            drawScope: ContentDrawScope,
            peaks: FloatArray?,
            barCount: Int,
            barSteps: Float,
            totalDurationSec: Double,
            hasPeaks: Boolean,
            wordSec: Double,
            currentClearAmp: Float,
            baseAmp: Float,
            segments: List<Segment>,
            clipLeft: Float,
            clipRight: Float,
            color: Color
        ) {
            // Only bars overlapping the clip span are iterated; the clip set by the caller trims
            // bars that straddle its edges, and every bar gets the single given colour.
            val range = visibleBarIndexRangeInclusive(
                virtualContentWidthPx = virtualContentWidthPx,
                barCount = barCount,
                leadPaddingPx = leadPaddingPx,
                barWidth = barWidth,
                barSteps = barSteps,
                visibleStartX = scrollDrawX + clipLeft,
                visibleEndX = scrollDrawX + clipRight
            )
            val b0 = range?.first ?: return
            val b1 = range.last
            for (i in b0..b1) {
                drawBarForIndex(
                    barSteps = barSteps,
                    totalDurationSec = totalDurationSec,
                    hasPeaks = hasPeaks,
                    half = half,
                    barWidth = barWidth,
                    scrollDrawX = scrollDrawX,
                    leadPaddingPx = leadPaddingPx,
                    virtualContentWidthPx = virtualContentWidthPx,
                    screenWidth = screenWidth,
                    drawScope = drawScope,
                    peaks = peaks,
                    wordSec = wordSec,
                    currentClearAmp = currentClearAmp,
                    baseAmp = baseAmp,
                    segments = segments,
                    i = i,
                    bandColor = color
                )
            }
        }
    }

    override fun invoke(drawScope: ContentDrawScope) {
        val w = drawScope.size.width
        val h = drawScope.size.height
        // With no area the waveform is skipped, but content is still drawn.
        if (w <= 0f || h <= 0f) {
            drawScope.drawContent()
            return
        }
        val half = h / 2f
        // bar 宽度按相邻 bar 间距的比例取值：下限 0.8px，上限为间距的 85%
        val barSteps = (barCount - 1).toFloat().coerceAtLeast(1f)
        val barSpacing = virtualContentWidthPx / barSteps
        val bar = (barWidthRatio * barSpacing).coerceAtLeast(0.8f).coerceAtMost(barSpacing * 0.85f)
        // Null or empty peaks both switch to the synthetic word envelope.
        val hasPeaks = displayWaveformPeaks?.isNotEmpty() == true
        val wordSec = 0.28
        val currentClearAmp = 0.22f
        val baseAmp = 0.15f

        // Drawing order matters: bars first, masks over them, highlighted bars over the masks, and
        // the node's content last.
        drawBarWave(
            half,
            w,
            bar,
            scrollDrawX,
            leadPaddingPx,
            virtualContentWidthPx,
            drawScope,
            displayWaveformPeaks,
            barCount,
            barSteps,
            wordSec,
            currentClearAmp,
            baseAmp,
            segments,
            baseColor,
            unplayedColor,
            currentPositionSec,
            totalDurationSec,
            hasPeaks = hasPeaks
        )

        // 绘制循环段落范围的蒙版和边界线
        val shouldDrawMask = (loopMode == "sentence" ||
                loopMode == "favorite" ||
                (loopMode == "article" && showABLabels)) &&
                segments.isNotEmpty()

        if (shouldDrawMask) {
            // 在 favorite 模式下，只显示未熟练的句子的蒙版
            val displaySegments = if (loopMode == "favorite") {
                // Only segments flagged isNotProficient get masks; if none qualify, nothing is
                // masked or highlighted.
                segments.filter { it.isNotProficient }
            } else {
                segments
            }
            // The result indexes the full segments list, not displaySegments. The current index is
            // kept if its segment is displayed; otherwise the first displayed segment's full-list
            // index is used, and -1 appears only when nothing is displayed. Example: in favorite
            // mode, with current segment 2 proficient and displayed segments at full indices 4 and
            // 7, the result is 4.
            val playbackSegIndex = when {
                currentIndex in segments.indices && displaySegments.any { it.id == segments[currentIndex].id } -> currentIndex
                displaySegments.isNotEmpty() -> segments.indexOfFirst { it.id == displaySegments.first().id }
                    .takeIf { index -> index >= 0 } ?: 0
                else -> -1
            }

            // 绘制所有显示段落的蒙版和边界线
            displaySegments.forEachIndexed { index, segment ->
                val startRatio = (segment.startSec / totalDurationSec).toFloat().coerceIn(0f, 1f)
                // endRatio is clamped to be at least startRatio, so a segment whose end precedes
                // its start gets zero width and no mask.
                val endRatio = (segment.endSec / totalDurationSec).toFloat().coerceIn(startRatio, 1f)
                
                // 边界线向内偏移1px，使线条只在两个蒙版中间显示
                val startX = leadPaddingPx + startRatio * virtualContentWidthPx + (if (index > 0) 1f else 0f)
                // The outermost edges are not inset, so the first and last masks reach their exact
                // time boundaries.
                val endX = leadPaddingPx + endRatio * virtualContentWidthPx - (if (index < displaySegments.size - 1) 1f else 0f)
                val startScreenX = startX - scrollDrawX
                val endScreenX = endX - scrollDrawX
                
                // 只在可见区域内绘制
                if (endScreenX < 0f || startScreenX > w) return@forEachIndexed
                
                val clippedStartX = startScreenX.coerceAtLeast(0f)
                val clippedEndX = endScreenX.coerceAtMost(w)
                
                // 判断是当前播放位置还是其他段落
                val isCurrent = segments.indexOfFirst { it.id == segment.id } == playbackSegIndex
                val maskColor = if (isCurrent) currentMaskColor else segmentMaskColor
                
                // 绘制半透明蒙版
                if (clippedEndX > clippedStartX) {
                    drawScope.drawRect(
                        color = maskColor,
                        topLeft = Offset(clippedStartX, 0f),
                        size = androidx.compose.ui.geometry.Size(
                            clippedEndX - clippedStartX,
                            h
                        )
                    )
                }
            }

            // 高亮当前句子所在的片段，确保跨边界一致性
            if (playbackSegIndex >= 0 && playbackSegIndex < segments.size) {
                // The highlight uses the same inset rule as its mask, so the highlighted bars
                // cover exactly the masked span.
                val activeSegment = segments[playbackSegIndex]
                val indexInDisplay = displaySegments.indexOfFirst { it.id == activeSegment.id }
                if (indexInDisplay >= 0) {
                    val startRatio = (activeSegment.startSec / totalDurationSec).toFloat().coerceIn(0f, 1f)
                    val endRatio = (activeSegment.endSec / totalDurationSec).toFloat().coerceIn(startRatio, 1f)
                    
                    val startX = leadPaddingPx + startRatio * virtualContentWidthPx + (if (indexInDisplay > 0) 1f else 0f)
                    val endX = leadPaddingPx + endRatio * virtualContentWidthPx - (if (indexInDisplay < displaySegments.size - 1) 1f else 0f)
                    val startScreenX = startX - scrollDrawX
                    val endScreenX = endX - scrollDrawX

                    if (endScreenX > startScreenX) {
                        // The canvas is saved before the clip and restored after the highlight
                        // bars, so the clip does not affect the content drawn afterwards.
                        drawScope.drawContext.run {
                            val oldSize = size
                            canvas.save()
                            transform.clipRect(startScreenX, 0f, endScreenX, h, ClipOp.Intersect)
                            drawBarWaveSingleInClip(
                                half, w, bar, scrollDrawX, leadPaddingPx, virtualContentWidthPx,
                                drawScope, displayWaveformPeaks, barCount, barSteps, totalDurationSec, hasPeaks,
                                wordSec, currentClearAmp, baseAmp, segments,
                                startScreenX, endScreenX, highlightColor
                            )
                            canvas.restore()
                            // The draw size is reset to the value read before the clip, so later
                            // drawing sees the same size as before.
                            drawScope.drawContext.size = oldSize
                        }
                    }
                }
            }
        }

        // Content is drawn after the waveform, so the node's children appear above the bars and
        // masks.
        drawScope.drawContent()
    }

}
