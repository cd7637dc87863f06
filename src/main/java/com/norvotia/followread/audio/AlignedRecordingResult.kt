/*
 * Holds the result of aligning a recording's peaks to a reference segment: the trimmed peaks, the
 * timing derived from them and a 0–1 similarity. equals and hashCode are overridden together so
 * that the array counts by its content.
 */
package com.norvotia.followread.audio

/**
 * 录音波形 peaks 与参考 segment peaks 对齐后的结果。
 */
data class AlignedRecordingResult(
    /** 裁剪前导静音后的 peaks */
    val trimmedPeaks: FloatArray,
    /** 有效朗读时长（秒） */
    val effectiveDurationSec: Double,
    /** 前导静音结束处在录音中的起始秒数 */
    val trimStartSec: Double,
    /** 与 segment 的 shape 相似度 0~1 */
    val similarity: Float
) {
    // 数组按内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AlignedRecordingResult
        // A data class's generated equals would compare the FloatArray by reference, so
        // contentEquals is used here.
        if (!trimmedPeaks.contentEquals(other.trimmedPeaks)) return false
        return effectiveDurationSec == other.effectiveDurationSec &&
            trimStartSec == other.trimStartSec &&
            similarity == other.similarity
    }

    override fun hashCode(): Int {
        // contentHashCode matches contentEquals, so results that compare equal also hash equally.
        var result = trimmedPeaks.contentHashCode()
        result = 31 * result + effectiveDurationSec.hashCode()
        result = 31 * result + trimStartSec.hashCode()
        result = 31 * result + similarity.hashCode()
        return result
    }
}
