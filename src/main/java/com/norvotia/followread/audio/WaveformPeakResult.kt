/*
 * Carries a decoded audio duration in seconds with its normalized per-bar peaks. equals and
 * hashCode compare the peak array by content, so identical data gives equal results.
 */
package com.norvotia.followread.audio

/**
 * 波形 peak 数据结果。
 */
data class WaveformPeakResult(
    val durationSec: Double,
    val peaks: FloatArray
) {
    // 数组按内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WaveformPeakResult
        if (durationSec != other.durationSec) return false
        if (!peaks.contentEquals(other.peaks)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = durationSec.hashCode()
        result = 31 * result + peaks.contentHashCode()
        return result
    }
}
