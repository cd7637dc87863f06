/*
 * Decodes the first audio track of a local Uri on the IO dispatcher and reduces it to a fixed
 * number of bars, each holding the largest absolute sample amplitude, normalized to 0–1.
 * MediaExtractor feeds compressed samples to a MediaCodec decoder. A single loop alternates
 * between queuing input and draining output until an output buffer carries the end-of-stream flag.
 * The bar count comes from the declared duration before decoding starts; the samples-per-bar
 * divisor comes from the decoder's output format once that is known. Any exception yields null,
 * and finally releases the codec and extractor.
 */
package com.norvotia.followread.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从本地音频 URI 解码并生成波形 peak 数据（0~1 归一化）。
 *
 * @param context 应用 Context，用于 MediaExtractor.setDataSource(Context, uri)
 * @param audioUri 本地音频文件 Uri
 * @return 成功时返回 [WaveformPeakResult]，失败（如非有效本地音频或解码异常）返回 null
 */
suspend fun loadWaveformPeaks(context: Context, audioUri: Uri): WaveformPeakResult? {
    return withContext(Dispatchers.IO) {
        // These are declared outside try so that finally can release whatever was created before a
        // failure.
        var extractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        try {
            // 1) 用 MediaExtractor 打开音频、找到音频轨并选中
            val ex = MediaExtractor()
            ex.setDataSource(context, audioUri, null)
            extractor = ex
            var audioTrackIndex = -1
            var format: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                // Only the first track with an audio MIME type is decoded; any other tracks are
                // ignored.
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i
                    format = f
                    break
                }
            }
            if (audioTrackIndex < 0 || format == null) {
                return@withContext null
            }
            ex.selectTrack(audioTrackIndex)

            // 2) 创建 MediaCodec 解码器，configure(format) 后 start
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return@withContext null
            val codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()
            decoder = codec

            // 3) 从 format 取时长，确定 targetBarCount（按 DP_PER_SECOND 点/秒，限制在 MIN~MAX 之间）
            val durationUs = format.getLong(MediaFormat.KEY_DURATION)
            // Duration comes from the track format; if the key is missing, getLong throws and the
            // catch returns null. Bars are 150 per second, clamped: 4 s gives 600, 0.2 s gives 50
            // and 20 s gives 2000.
            val durationSec = durationUs / 1_000_000.0
            val targetBarCount = (DP_PER_SECOND * durationSec).toInt()
                .coerceIn(MIN_BAR_COUNT, MAX_BAR_COUNT)
            val peaks = FloatArray(targetBarCount)
            // 4) 每收到一块 PCM 按 sampleIndex / samplesPerBar 映射到 bar 并记录 max，output PCM_16BIT/PCM_FLOAT
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            var sampleIndex = 0L
            // These defaults apply only until the decoder's output format has been read.
            var samplesPerBar = 1
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            var formatReady = false

            while (!outputDone) {
                if (!inputDone) {
                    // The 10 ms timeout lets the loop go on draining output even when no input
                    // buffer is free.
                    val inIndex = codec.dequeueInputBuffer(10_000)
                    if (inIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inIndex) ?: break
                        val sampleSize = ex.readSampleData(inputBuffer, 0)
                        if (sampleSize < 0) {
                            // A negative size means the extractor is exhausted. An empty buffer
                            // flagged END_OF_STREAM tells the decoder to flush, and the loop then
                            // runs until that flag returns on an output buffer.
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            val presentationTimeUs = ex.sampleTime
                            codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0)
                            // Without advance, the extractor would keep returning the same sample.
                            ex.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outFormat = codec.outputFormat
                        val sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        val channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        pcmEncoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        // Interleaved channel values are counted as separate samples, matching the
                        // read loop below. For example, 44100 Hz × 2 channels × 4 s = 352800
                        // samples; divided by 600 bars, that is 588 per bar.
                        val totalSamples = (sampleRate * durationSec * channels).toLong()
                        samplesPerBar = (totalSamples.coerceAtLeast(1) / targetBarCount.coerceAtLeast(1))
                            .toInt().coerceAtLeast(1)
                        formatReady = true
                    }
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> { }
                    outIndex >= 0 -> {
                        // If a data buffer arrives before any format-change event, the same values
                        // are derived here so that samplesPerBar is set before mapping.
                        if (!formatReady) {
                            val outFormat = codec.outputFormat
                            val sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            val channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            pcmEncoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                            val totalSamples = (sampleRate * durationSec * channels).toLong()
                            samplesPerBar = (totalSamples.coerceAtLeast(1) / targetBarCount.coerceAtLeast(1))
                                .toInt().coerceAtLeast(1)
                            formatReady = true
                        }
                        val outputBuffer = codec.getOutputBuffer(outIndex) ?: break
                        val offset = info.offset
                        val size = info.size
                        // Float PCM takes 4 bytes; any other encoding is read as 16-bit.
                        val bytesPerSample = when (pcmEncoding) {
                            AudioFormat.ENCODING_PCM_FLOAT -> 4
                            else -> 2
                        }
                        if (size > 0 && bytesPerSample > 0) {
                            // Decoded PCM is read in native byte order, starting at info.offset
                            // rather than at the buffer's start.
                            outputBuffer.order(ByteOrder.nativeOrder())
                            outputBuffer.position(offset)
                            val end = offset + size
                            // Trailing bytes shorter than one sample are not read.
                            while (outputBuffer.position() + bytesPerSample <= end) {
                                val amplitude: Float = when (bytesPerSample) {
                                    2 -> {
                                        val s = outputBuffer.short.toInt()
                                        // Dividing by 32768 maps 16-bit values to 0–1, with −32768
                                        // giving exactly 1.
                                        abs(s) / 32768f
                                    }
                                    4 -> abs(outputBuffer.float)
                                    else -> 0f
                                }
                                // If decoding yields more samples than the declared duration
                                // predicts, the clamp puts the extra samples into the last bar.
                                val barIndex = (sampleIndex / samplesPerBar).toInt().coerceIn(0, targetBarCount - 1)
                                if (peaks[barIndex] < amplitude) peaks[barIndex] = amplitude
                                sampleIndex++
                            }
                        }
                        // The buffer must be handed back to the codec; false because nothing is
                        // rendered to a surface.
                        codec.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputDone = true
                        }
                    }
                }
            }
            // 5) 归一化：全局 peaks 除以 maxVal
            val maxVal = peaks.maxOrNull()?.coerceAtLeast(1e-3f) ?: 1f
            for (i in peaks.indices) {
                peaks[i] = (peaks[i] / maxVal).coerceIn(0f, 1f)
            }
            WaveformPeakResult(durationSec = durationSec, peaks = peaks)
        } catch (_: Exception) {
            // Any failure, such as an unreadable Uri, a failed codec creation or a missing format
            // key, returns null.
            null
        } finally {
            try {
                // Each release step is guarded separately, so an error here neither replaces the
                // result nor skips releasing the extractor.
                decoder?.stop()
                decoder?.release()
            } catch (_: Exception) { }
            try {
                extractor?.release()
            } catch (_: Exception) { }
        }
    }
}

/**
 * Bar density per second of audio; the two limits below bound the total bar count.
 */
private const val DP_PER_SECOND = 150f
private const val MIN_BAR_COUNT = 50
private const val MAX_BAR_COUNT = 2000
