/*
 * Prepares media for upload by wrapping FFmpegKit command lines and MediaMetadataRetriever: it
 * reads durations, cuts 16 kHz mono MP3 or WAV audio, cuts video segments for a local playback
 * cache and exports embedded subtitles. Segmenting takes two steps: segmentTimeRanges lays out
 * fixed 30-minute ranges from a total duration, then refineSegmentBoundariesNearSilence moves each
 * inner cut by at most 15 s toward a silence that ffmpeg's silencedetect reports. The resulting
 * (start, duration) pairs match the startSec/durationSec parameters of the extract functions.
 * Every ffmpeg call runs synchronously and reports only success as a Boolean, or null where a
 * value is expected.
 */
package com.norvotia.followread.upload

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object MediaProcessHelper {
    /** 切分每段的目标时长（秒）：30 分钟，限定在 1～30 分钟之间。 */
    fun splitSegmentDurationSec(): Int = 30.coerceIn(1, 30) * 60

    /**
     * 根据总时长计算分段切分 [startSec, durationSec] 列表。
     * 按 [segmentLenSec] 依次切分；不足 [MERGE_TAIL_IF_SHORTER_THAN_SEC]（60 秒）的尾段并入上一段。
     */
    fun segmentTimeRanges(
        totalSec: Double,
        segmentLenSec: Int = splitSegmentDurationSec(),
    ): List<Pair<Double, Double>> {
        // Totals of 0.05 s or less give no segments; the same 0.05 s tolerance in the loop stops a
        // floating-point remainder from becoming its own segment.
        if (totalSec <= 0.05) return emptyList()
        val seg = segmentLenSec.toDouble()
        val out = ArrayList<Pair<Double, Double>>()
        var t = 0.0
        while (t < totalSec - 0.05) {
            val len = minOf(seg, totalSec - t)
            if (len <= 0.05) break
            // Example with 3630 s and 1800 s segments: (0,1800) and (1800,1800) are added, then
            // the 30 s tail is under 60 s and is merged, giving (0,1800),(1800,1830). A merged
            // last segment can therefore exceed segmentLenSec. A total under 60 s still yields one
            // segment because out is empty.
            if (len < MERGE_TAIL_IF_SHORTER_THAN_SEC && out.isNotEmpty()) {
                val last = out.removeAt(out.lastIndex)
                out.add(last.first to (last.second + len))
            } else {
                out.add(t to len)
            }
            t += len
        }
        return out
    }

    /**
     * 在既有 [ranges] 上按静音微调相邻切点（每处一刀），不改变段数。
     * 单段或不搜索时原样返回 [ranges]。
     */
    fun refineSegmentBoundariesNearSilence(
        inputPath: String,
        ranges: List<Pair<Double, Double>>,
        totalSec: Double,
    ): List<Pair<Double, Double>> {
        // 切点前后允许偏移的最大秒数
        val maxN = 15.coerceIn(0, 60)
        // With one range there is no inner cut to move.
        if (maxN <= 0 || ranges.size <= 1) return ranges
        val seg = splitSegmentDurationSec().toDouble()
        val work = ranges.map { it.first to it.second }.toMutableList()
        // Cuts are refined left to right, and work[i] may already carry the start that the
        // previous iteration gave it.
        for (i in 0 until work.size - 1) {
            val t1 = work[i]
            val t2 = work[i + 1]
            var cut0 = t1.first + t1.second
            val end2 = t2.first + t2.second
            // 新切点须让两段各至少 MIN_INTERNAL_SEGMENT_SEC、每段不超过基准段长，且偏离原切点不超过 maxN
            val dMin = MIN_INTERNAL_SEGMENT_SEC
            val lowRaw = t1.first + dMin
            // The window keeps both segments at least 5 s long, keeps each no longer than the base
            // length, and stays within maxN of the old cut. For (0,1800),(1800,1800), low is
            // max(5,1785,1800)=1800 and high is min(3595,1815,1800)=1800, so the check below
            // leaves that cut unchanged.
            val low = max(lowRaw, max(cut0 - maxN.toDouble(), end2 - seg))
            val high = min(end2 - dMin, min(cut0 + maxN.toDouble(), t1.first + seg))
            if (high - low < 0.1) continue
            val newCut = findBestSilenceSplitNear(
                inputPath = inputPath,
                nominal = cut0,
                low = low,
                high = high,
                totalSec = totalSec,
            ) ?: cut0
            // The clamp places even the fallback cut0 inside [low, high].
            val confined = newCut.coerceIn(low, high)
            // The first segment now ends at the cut and the second keeps its old end, so the total
            // span is unchanged.
            work[i] = t1.first to (confined - t1.first)
            work[i + 1] = confined to (end2 - confined)
        }
        return work
    }

    /**
     * 在 [low, high] 附近运行 silencedetect，选出落在静音区间内且最接近 [nominal] 的切点。
     */
    private fun findBestSilenceSplitNear(
        inputPath: String,
        nominal: Double,
        low: Double,
        high: Double,
        totalSec: Double,
    ): Double? {
        if (high <= low + 0.05) return null
        // The analysed window is padded by 0.3 s on each side and clamped to [0, totalSec], so
        // silences touching the window edges still report a start and an end.
        val ss = 0.0.coerceAtLeast(low - 0.3)
        val t1 = min(totalSec, high + 0.3)
        val dur = t1 - ss
        if (dur < 0.2) return null
        val cmd = buildString {
            append("-nostdin ")
            // -ss before -i seeks the input, so silencedetect times are relative to ss;
            // parseSilenceIntervals adds ss back.
            append("-ss ")
            append(ss)
            append(" -i ")
            append(ffArg(inputPath))
            append(" -t ")
            append(dur)
            append(" -af silencedetect=noise=${SILENCE_DETECT_NOISE_DB}dB:d=$SILENCE_DETECT_MIN_DURATION ")
            append("-f null -")
        }
        val s = FFmpegKit.execute(cmd)
        if (!ReturnCode.isSuccess(s.returnCode)) return null
        // silencedetect writes its results to ffmpeg's log, so the log messages are joined and
        // scanned line by line.
        val log = s.logs.joinToString("\n") { it.message }
        val intervals = parseSilenceIntervals(log, ss)
        return pickSplitInSilences(intervals, nominal, low, high)
    }

    /**
     * Pairs each silence_start with the next silence_end. An end with no pending start is dropped,
     * as is any pair 0.02 s or shorter. A second start before an end replaces the first, and a
     * final start with no end is discarded.
     */
    private fun parseSilenceIntervals(s: String, timeOffsetSec: Double): List<Pair<Double, Double>> {
        val inA = s.lineSequence()
        val out = ArrayList<Pair<Double, Double>>()
        var start: Double? = null
        for (line in inA) {
            silenceStartRegex.find(line)?.let { m ->
                m.groupValues.getOrNull(1)?.toDoubleOrNull()?.let { start = it + timeOffsetSec }
            }
            val endM = silenceEndRegex.find(line)
            if (endM != null) {
                val end = endM.groupValues.getOrNull(1)?.toDoubleOrNull() ?: continue
                val e = end + timeOffsetSec
                val s0 = start
                if (s0 != null && e > s0 + 0.02) out.add(s0 to e)
                start = null
            }
        }
        return out
    }

    private val silenceStartRegex = Regex("silence_start: ([0-9.]+)")
    private val silenceEndRegex = Regex("silence_end: ([0-9.]+)")

    /**
     * Each interval is clipped to [low, high], and pieces 0.08 s or narrower are dropped. If
     * nominal lies inside one, it is kept; otherwise the closest point of any interval wins.
     * Example: nominal 1800 with (1792,1794) and (1809,1812) gives candidates 1794 (distance 6)
     * and 1809 (distance 9), so 1794 is returned. On a tie, the earlier interval wins.
     */
    private fun pickSplitInSilences(
        intervals: List<Pair<Double, Double>>,
        nominal: Double,
        low: Double,
        high: Double,
    ): Double? {
        val clipped = intervals
            .map { (a, b) ->
                val s = max(a, low)
                val e = min(b, high)
                s to e
            }
            .filter { it.second - it.first > 0.08 }
        if (clipped.isEmpty()) return null
        for ((a, b) in clipped) {
            if (nominal in a..b) return nominal
        }
        var bestC: Double? = null
        var bestD = Double.MAX_VALUE
        for ((a, b) in clipped) {
            val c = nominal.coerceIn(a, b)
            val d = abs(c - nominal)
            if (d < bestD) {
                bestD = d
                bestC = c
            }
        }
        if (bestC == null) {
            val m = clipped.maxByOrNull { it.second - it.first } ?: return null
            return (m.first + m.second) / 2.0
        }
        return bestC
    }

    fun extractAudioSegmentToMp3(
        inputPath: String,
        startSec: Double,
        durationSec: Double,
        outputPath: String,
    ): Boolean {
        // With -ss after -i, ffmpeg decodes from the start up to the position. The output is 16
        // kHz mono 64 kbit/s MP3, and -y overwrites any existing file.
        val cmd =
            "-i ${ffArg(inputPath)} -ss $startSec -t $durationSec -vn -ar 16000 -ac 1 -c:a libmp3lame -b:a 64k -y ${ffArg(
                outputPath,
            )}"
        val s = FFmpegKit.execute(cmd)
        return ReturnCode.isSuccess(s.returnCode)
    }

    /** 与 [extractAudioSegmentToMp3] 相同切片与重采样参数，输出 PCM WAV。 */
    fun extractAudioSegmentToWav(
        inputPath: String,
        startSec: Double,
        durationSec: Double,
        outputPath: String,
    ): Boolean {
        val cmd =
            "-i ${ffArg(inputPath)} -ss $startSec -t $durationSec -vn -ar 16000 -ac 1 -c:a pcm_s16le -f wav -y ${ffArg(
                outputPath,
            )}"
        val s = FFmpegKit.execute(cmd)
        return ReturnCode.isSuccess(s.returnCode)
    }

    /**
     * 从源视频切出 [startSec, startSec+durationSec] 作为本地回放缓存。
     * 输出格式由 [outputPath] 扩展名决定；`.mkv` 以外的输出加 faststart。
     * 依次尝试：视频+可选音轨流拷贝 → 视频+音轨流拷贝 → 仅视频流拷贝 → 视频+可选音轨转码 → 仅视频转码。
     */
    fun extractPlaybackSegmentForLocalCache(
        inputPath: String,
        startSec: Double,
        durationSec: Double,
        outputPath: String,
    ): Boolean {
        // The prefix and suffix are shared by every attempt; only the stream mapping and codec
        // part in the middle changes.
        val prefix = buildString {
            append("-nostdin ")
            append("-i ")
            append(ffArg(inputPath))
            append(" -ss ")
            append(startSec)
            append(" -t ")
            append(durationSec)
            append(" ")
        }
        // faststart moves the MP4/MOV index to the front of the file; the .mkv path gets only -y.
        val suffix =
            "${ffArg(outputPath)}".let { if (outputPath.lowercase().endsWith(".mkv")) "-y $it" else "-movflags +faststart -y $it" }
        @Suppress("LocalVariableName")
        fun runAttempt(middle: String): Boolean {
            val full = prefix + middle + suffix
            return ReturnCode.isSuccess(FFmpegKit.execute(full).returnCode)
        }
        // 1) 视频 + 可选音轨，流拷贝
        if (runAttempt("-map 0:v:0 -map 0:a? -c copy -avoid_negative_ts make_zero ")) return true
        // 2) 视频 + 必需音轨，流拷贝
        if (runAttempt("-map 0:v:0 -map 0:a -c copy -avoid_negative_ts make_zero ")) return true
        // 3) 仅视频，流拷贝
        if (runAttempt("-map 0:v:0 -c copy -avoid_negative_ts make_zero ")) return true
        // 4) 转码回退（仍保留视频+音轨；若仍失败再静音）
        if (runAttempt("-map 0:v:0 -map 0:a? -c:v libx264 -preset veryfast -crf 23 -c:a aac -b:a 128k ")) {
            return true
        }
        // 5) 仅视频转码，去掉音轨
        if (runAttempt("-map 0:v:0 -c:v libx264 -preset veryfast -crf 23 -an ")) return true
        return false
    }

    /** 按原文件名后缀选择本地缓存扩展名：.mov、.mkv，其余为 .mp4。 */
    fun localPlaybackCacheExtensionForVideoSource(originalFilename: String): String {
        val lower = originalFilename.lowercase()
        return when {
            lower.endsWith(".mov") -> ".mov"
            lower.endsWith(".mkv") -> ".mkv"
            else -> ".mp4"
        }
    }

    fun processToMp3(inputPath: String, outputPath: String): Boolean {
        // Converts the whole file with the same audio settings as extractAudioSegmentToMp3.
        val cmd = "-i ${ffArg(inputPath)} -vn -ar 16000 -ac 1 -c:a libmp3lame -b:a 64k -y ${ffArg(outputPath)}"
        val s = FFmpegKit.execute(cmd)
        return ReturnCode.isSuccess(s.returnCode)
    }

    fun processToWav(inputPath: String, outputPath: String): Boolean {
        val cmd =
            "-i ${ffArg(inputPath)} -vn -ar 16000 -ac 1 -c:a pcm_s16le -f wav -y ${ffArg(outputPath)}"
        val s = FFmpegKit.execute(cmd)
        return ReturnCode.isSuccess(s.returnCode)
    }

    /** 使用首条字幕流导出 SRT；无字幕流时返回 false。 */
    fun extractEmbeddedSubtitleToSrt(inputPath: String, outputPath: String): Boolean {
        val cmd =
            "-i ${ffArg(inputPath)} -map 0:s:0 -c:s srt -y ${ffArg(outputPath)}"
        val s = FFmpegKit.execute(cmd)
        return ReturnCode.isSuccess(s.returnCode)
    }

    private fun ffArg(path: String): String {
        // Applies shell-style single quoting, so it's a.mp4 becomes 'it'\''s a.mp4'.
        val escaped = path.replace("'", "'\\''")
        return "'$escaped'"
    }

    /**
     * Converts the millisecond duration metadata to seconds, so 95500 gives 95.5. A missing or
     * non-numeric value, or any exception, gives null; the retriever is released in every case.
     */
    fun getDurationSeconds(context: Context, uri: Uri): Double? {
        val ret = MediaMetadataRetriever()
        try {
            ret.setDataSource(context, uri)
            val s = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: return null
            val ms = s.toLongOrNull() ?: return null
            return ms / 1000.0
        } catch (e: Exception) {
            return null
        } finally {
            ret.release()
        }
    }

    /** 与 [getDurationSeconds] 相同，供已落地到缓存目录的路径使用。 */
    fun getDurationSecondsFromPath(path: String): Double? {
        val ret = MediaMetadataRetriever()
        try {
            ret.setDataSource(path)
            val s = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: return null
            val ms = s.toLongOrNull() ?: return null
            return ms / 1000.0
        } catch (e: Exception) {
            return null
        } finally {
            ret.release()
        }
    }

    /**
     * The limit is 1800 s, the same as the split segment length.
     */
    private const val MAX_DURATION_SEC: Int = 30 * 60  // 30 分钟
    const val MAX_DURATION_SEC_DOUBLE: Double = MAX_DURATION_SEC.toDouble()

    /** 静音检测：噪声阈值（dB）与最短静音时长（秒）。 */
    private const val SILENCE_DETECT_NOISE_DB = -35.0
    private const val SILENCE_DETECT_MIN_DURATION = 0.25

    /**
     * The comparison is strictly greater, so exactly 1800 s does not exceed the limit.
     */
    fun exceedsMaxDuration(seconds: Double): Boolean = seconds > MAX_DURATION_SEC_DOUBLE

    /** 微调切点后相邻两段各自的最短时长（秒）。 */
    private const val MIN_INTERNAL_SEGMENT_SEC: Double = 5.0

    /** 小于此时长（秒）的尾段并入上一段。 */
    private const val MERGE_TAIL_IF_SHORTER_THAN_SEC: Int = 60
}
