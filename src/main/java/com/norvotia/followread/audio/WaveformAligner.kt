/*
 * Removes leading silence from a whole recording's peaks, derives the start time and remaining
 * duration from peak-count proportions, and scores how closely the shape matches a reference
 * segment. alignWaveforms drives the flow: trimLeadingSilence first, then computeSimilarity, which
 * resamples both arrays to one length and maps their Pearson correlation onto 0–1. It returns null
 * for empty input, a non-positive duration or a recording that is entirely silent.
 */
package com.norvotia.followread.audio

import kotlin.math.sqrt

/** 视为静音的峰值阈值，低于此视为未在说话 */
private const val SILENCE_THRESHOLD = 0.03f

/** 对齐时统一采样长度上限，用于相关性比较 */
private const val TARGET_LENGTH = 100

/**
 * 裁剪录音前导静音、并生成用于按句绘制的 REC peaks，并计算与参考 segment 的 shape 相似度。
 *
 * @param originalSegmentPeaks 当前句在原音里的波形 peaks
 * @param recordingPeaks 整段录音的波形 peaks
 * @param recordingDurationSec 整段录音时长（秒）
 * @return 对齐结果，若参数无效或录音全静音则返回 null
 */
fun alignWaveforms(
    originalSegmentPeaks: FloatArray,
    recordingPeaks: FloatArray,
    recordingDurationSec: Double
): AlignedRecordingResult? {
    if (originalSegmentPeaks.isEmpty() || recordingPeaks.isEmpty() || recordingDurationSec <= 0.0) {
        return null
    }

    val (trimmed, startIndex) = trimLeadingSilence(recordingPeaks, SILENCE_THRESHOLD)
    if (trimmed.isEmpty()) {
        return null
    }

    // Each peak is treated as an equal slice of the recording, so seconds scale with the index
    // fraction. For example, 10 s with 200 peaks and start 40 gives 2.0 s.
    val trimStartSec = recordingDurationSec * (startIndex.toDouble() / recordingPeaks.size.coerceAtLeast(1))
    val fullDuration = recordingDurationSec
    val peaksLen = recordingPeaks.size.coerceAtLeast(1)
    // The kept tail uses the same proportion: 160 of 200 peaks over 10 s gives 8.0 s, and the
    // result is floored at 0.01 s.
    val effectiveDurationSec = fullDuration * (trimmed.size.toDouble() / peaksLen)

    val similarity = computeSimilarity(originalSegmentPeaks, trimmed)
    val trimmedPeaks = trimmed
    return AlignedRecordingResult(
        trimmedPeaks = trimmedPeaks,
        effectiveDurationSec = effectiveDurationSec.coerceAtLeast(0.01),
        trimStartSec = trimStartSec,
        similarity = similarity
    )
}

/**
 * 从 peaks 开头裁掉连续低于 threshold 的静音段，返回裁剪后数组及起始索引。
 */
private fun trimLeadingSilence(peaks: FloatArray, threshold: Float): Pair<FloatArray, Int> {
    var start = 0
    // Only quiet peaks before the first peak at or above the threshold are removed; later quiet
    // stretches stay.
    while (start < peaks.size && peaks[start] < threshold) {
        start++
    }
    if (start >= peaks.size) {
        // All-silent input returns an empty array with start equal to size, which alignWaveforms
        // turns into null.
        return FloatArray(0) to peaks.size
    }
    return peaks.copyOfRange(start, peaks.size) to start
}

/**
 * 将两段 peaks 统一重采样到相同长度后，计算 Pearson 相关性并映射到 0~1。
 */
private fun computeSimilarity(original: FloatArray, recording: FloatArray): Float {
    if (original.isEmpty() || recording.isEmpty()) return 0f
    // The length is capped by the shorter array and by TARGET_LENGTH, so resampling only shrinks.
    // For example, 80 and 300 peaks both become 80 points.
    val len = minOf(original.size, recording.size, TARGET_LENGTH)
    val o = resampleToLength(original, len)
    val r = resampleToLength(recording, len)
    val corr = pearsonCorrelation(o, r)
    // 相关性 [-1,1] -> 相似度 [0,1]
    return ((corr + 1f) / 2f).coerceIn(0f, 1f)
}

/**
 * 将 peaks 按比例取点重采样到固定长度。
 */
private fun resampleToLength(source: FloatArray, targetLen: Int): FloatArray {
    if (source.size == targetLen) return source
    val out = FloatArray(targetLen)
    for (i in 0 until targetLen) {
        // Picks the nearest-lower proportional index. For a target of 3 from 5 values, i = 0, 1, 2
        // read indices 0, 2, 4. A target of 1 reads index 0.
        val srcIndex = (i.toFloat() / (targetLen - 1).coerceAtLeast(1) * (source.size - 1)).toInt()
            .coerceIn(0, source.size - 1)
        out[i] = source[srcIndex]
    }
    return out
}

/**
 * 计算 Pearson 相关系数 [-1, 1]。
 */
private fun pearsonCorrelation(x: FloatArray, y: FloatArray): Float {
    val n = minOf(x.size, y.size)
    // With fewer than two points there is no correlation, so 0 is returned, which
    // computeSimilarity maps to 0.5.
    if (n < 2) return 0f
    val meanX = x.take(n).average().toFloat()
    val meanY = y.take(n).average().toFloat()
    var sumXY = 0f
    var sumX2 = 0f
    var sumY2 = 0f
    for (i in 0 until n) {
        val dx = x[i] - meanX
        val dy = y[i] - meanY
        sumXY += dx * dy
        sumX2 += dx * dx
        sumY2 += dy * dy
    }
    val den = sqrt(sumX2 * sumY2)
    // If either array has no variance, the code returns 0 instead of dividing by a near-zero
    // denominator.
    if (den < 1e-9f) return 0f
    return (sumXY / den).coerceIn(-1f, 1f)
}
