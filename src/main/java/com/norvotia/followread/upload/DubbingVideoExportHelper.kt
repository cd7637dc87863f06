/*
 * Builds a dubbed MP4 from a local video and an ordered list of audio clips, then publishes it as
 * a MediaStore video entry. The export runs on Dispatchers.IO and reports success or failure
 * through a Result instead of throwing. It works in three FFmpeg steps on cache files that share
 * one timestamp: joining the clips, pairing the result with the video, and copying the final file
 * into the gallery row. The private helpers quote command arguments, read media durations and
 * summarize FFmpeg failures, and the temporary files are deleted whether the export succeeds or
 * fails.
 */
package com.norvotia.followread.upload

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将视频与多段配音（按顺序拼接）用 FFmpeg 合成，再写入系统相册（DCIM/FollowReadDubbing）。
 */
object DubbingVideoExportHelper {

    /**
     * Wraps a path in single quotes so spaces stay inside one FFmpeg argument, and turns each
     * inner quote into '\'' (a'b becomes 'a'\''b').
     */
    private fun ffArg(path: String): String =
        "'" + path.replace("'", "'\\''") + "'"

    fun normalizeLocalPath(playUrl: String): String {
        val t = playUrl.trim()
        return if (t.startsWith("file://")) t.removePrefix("file://") else t
    }

    /**
     * Each run of characters that are not word characters, CJK ideographs, dots or hyphens becomes
     * one underscore, and the result is cut to 48 characters, so "My Clip!!" becomes "My_Clip_".
     */
    private fun sanitizeDisplayBase(raw: String): String {
        val s = raw.trim().ifBlank { "dub_export" }
        return s.replace(Regex("[^\\w\\u4e00-\\u9fa5.-]+"), "_").take(48)
    }

    /**
     * Keeps only the last 800 characters of the session log so the error message stays short but
     * still shows FFmpeg's final complaint.
     */
    private fun ffmpegFailDetail(session: FFmpegSession): String {
        val code = session.returnCode?.value
        val log = session.allLogsAsString?.trim().orEmpty()
        val tail = if (log.length > 800) log.takeLast(800) else log
        return "ffmpeg exit=$code\n$tail"
    }

    /**
     * Returns the container duration in milliseconds, or null when the file cannot be opened or
     * has no numeric duration; errors while releasing the retriever are ignored.
     */
    private fun durationMsFromPath(path: String): Long? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (_: Exception) {
            null
        } finally {
            try {
                mmr.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * @param dubbingAudioPathsInOrder 按拼接顺序排列的配音文件路径
     * @return 相册条目 Uri（content://），失败则 failure
     */
    suspend fun exportDubbedVideoToGallery(
        context: Context,
        videoLocalPath: String,
        dubbingAudioPathsInOrder: List<String>,
        displayNameBase: String,
    ): Result<Uri> = withContext(Dispatchers.IO) {
        // Any exception thrown below, including the validation errors, becomes Result.failure for
        // the caller.
        runCatching {
            val videoPath = normalizeLocalPath(videoLocalPath)
            if (!File(videoPath).exists()) throw IllegalArgumentException("视频文件不存在")
            if (dubbingAudioPathsInOrder.isEmpty()) throw IllegalArgumentException("没有可导出的配音")
            dubbingAudioPathsInOrder.forEachIndexed { i, p ->
                if (!File(p).exists()) throw IllegalArgumentException("配音文件缺失: 第${i + 1}段")
            }

            // The one timestamp ties together the names of the three temporary files and of the
            // gallery entry.
            val cache = context.cacheDir
            val ts = System.currentTimeMillis()
            val list = File(cache, "dub_concat_$ts.txt")
            val merged = File(cache, "dub_merged_a_$ts.m4a")
            val outMp4 = File(cache, "dub_export_$ts.mp4")
            try {
                // Writes a concat-demuxer list with one "file '<path>'" line per clip, in the
                // given order and with the same quote escaping as ffArg.
                val lines = dubbingAudioPathsInOrder.joinToString("\n") { p ->
                    val escaped = p.replace("'", "'\\''")
                    "file '$escaped'"
                }
                list.writeText(lines)

                val listF = ffArg(list.absolutePath)
                // Stream copy is tried first because it does not re-encode; "-safe 0" is needed
                // because the list holds absolute paths.
                var cmdMerge = "-y -nostdin -f concat -safe 0 -i $listF -vn -c copy ${ffArg(merged.absolutePath)}"
                var sess = FFmpegKit.execute(cmdMerge)
                if (!ReturnCode.isSuccess(sess.returnCode)) {
                    // Removes any partial output before retrying with an AAC re-encode (mono, 44.1
                    // kHz, 128k), which can join clips that stream copy cannot.
                    merged.delete()
                    cmdMerge =
                        "-y -nostdin -f concat -safe 0 -i $listF -vn -c:a aac -b:a 128k -ac 1 -ar 44100 ${ffArg(merged.absolutePath)}"
                    sess = FFmpegKit.execute(cmdMerge)
                    if (!ReturnCode.isSuccess(sess.returnCode)) {
                        throw IllegalStateException("合并配音失败：${ffmpegFailDetail(sess)}")
                    }
                }
                // A file of 32 bytes or less is treated as holding no audio, even when FFmpeg
                // reported success.
                if (!merged.exists() || merged.length() <= 32L) {
                    throw IllegalArgumentException("合并后的配音为空")
                }

                // Both values are milliseconds; the merged audio is input 0 and the video is input
                // 1 in each command below.
                val vSec = durationMsFromPath(videoPath)
                val aSec = durationMsFromPath(merged.absolutePath)
                val mergeVideo =
                    if (vSec != null && aSec != null && vSec > 0L && aSec > 0L) {
                        // When audio outlasts video, the last video frame is cloned to fill the
                        // gap. With 10000 ms of video and 12500 ms of audio, stop_duration is
                        // 2.500 and -t is 12.500. This path re-encodes with libx264 because
                        // filtered video cannot be stream-copied.
                        if (aSec > vSec) {
                            val stopDur = (aSec - vSec).toDouble() / 1_000.0
                            val stopDurS = String.format(Locale.US, "%.3f", stopDur)
                            val tS = String.format(Locale.US, "%.3f", aSec / 1_000.0)
                            val fc = buildString {
                                append("[1:v]tpad=stop_mode=clone:stop_duration=")
                                append(stopDurS)
                                append("[outv]")
                            }
                            buildString {
                                append("-y -nostdin -i ")
                                append(ffArg(merged.absolutePath))
                                append(" -i ")
                                append(ffArg(videoPath))
                                append(" -filter_complex ")
                                append(fc)
                                append(" -map \"[outv]\" -map 0:a:0 -c:v libx264 -preset fast -crf 23 -c:a aac -b:a 128k -t ")
                                append(tS)
                                append(" -movflags +faststart ")
                                append(ffArg(outMp4.absolutePath))
                            }
                        } else {
                            // Audio is no longer than the video here, so the video is copied
                            // unchanged and cut at the audio length. For example, 8000 ms of audio
                            // against 10000 ms of video gives -t 8.000.
                            val tTruncS = String.format(Locale.US, "%.3f", minOf(vSec, aSec) / 1_000.0)
                            buildString {
                                append("-y -nostdin -i ")
                                append(ffArg(merged.absolutePath))
                                append(" -i ")
                                append(ffArg(videoPath))
                                append(" -map 1:v:0 -map 0:a:0 -c:v copy -c:a aac -b:a 128k -t ")
                                append(tTruncS)
                                append(" -movflags +faststart ")
                                append(ffArg(outMp4.absolutePath))
                            }
                        }
                    } else {
                        // Used when either duration is missing or zero; -shortest lets FFmpeg end
                        // the output at the shorter stream.
                        buildString {
                            append("-y -nostdin -i ")
                            append(ffArg(merged.absolutePath))
                            append(" -i ")
                            append(ffArg(videoPath))
                            append(" -map 1:v:0 -map 0:a:0 -c:v copy -c:a aac -b:a 128k -shortest -movflags +faststart ")
                            append(ffArg(outMp4.absolutePath))
                        }
                    }
                sess = FFmpegKit.execute(mergeVideo)
                if (!ReturnCode.isSuccess(sess.returnCode)) {
                    throw IllegalStateException("合成视频失败：${ffmpegFailDetail(sess)}")
                }
                // A result of 64 bytes or less counts as an empty export.
                if (!outMp4.exists() || outMp4.length() <= 64L) {
                    throw IllegalArgumentException("导出视频为空")
                }

                val displayName = "${sanitizeDisplayBase(displayNameBase)}_$ts.mp4"
                val resolver = context.applicationContext.contentResolver
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    // On Android 10 and later the entry goes into DCIM/FollowReadDubbing and stays
                    // pending, so it is hidden until the copy finishes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_DCIM + "/FollowReadDubbing",
                        )
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: throw IllegalStateException("无法创建相册视频条目")
                try {
                    resolver.openOutputStream(uri)?.use { out ->
                        FileInputStream(outMp4).use { inp -> inp.copyTo(out) }
                    } ?: throw IllegalStateException("无法写入相册视频")
                } catch (e: Exception) {
                    // Removes the half-written gallery row and rethrows the original error,
                    // ignoring any error from the delete.
                    runCatching { resolver.delete(uri, null, null) }
                    throw e
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    // Clearing IS_PENDING publishes the finished video.
                    resolver.update(uri, done, null, null)
                }
                uri
            } finally {
                // Runs on every exit path, so cache files are removed after both success and
                // failure.
                list.delete()
                merged.delete()
                outMp4.delete()
            }
        }
    }
}
