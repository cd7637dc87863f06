// Stand-in for the host's microphone (a device these machines do not have), compiled with the tests:
// a Robolectric shadow of android.media.MediaRecorder. The app records exactly as on a phone; when it
// stops the recorder, the recorder's output file gets the speech of the file in `speech` (or, with none
// set, silence as long as the recording ran), encoded as the recorder was set, by Debian's `ffmpeg`.
// Tests register it with @Config(shadows = [MicrophoneStandIn::class]).
package com.norvotia.followread.host

import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    companion object {
        /** What the speaker says into the microphone: any audio/video file; null = silence. */
        @JvmStatic
        var speech: File? = null
    }

    private var startedAt = 0L

    @Implementation(minSdk = 26)
    protected fun setOutputFile(file: File) = setOutputFile(file.path)

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.nanoTime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val seconds = maxOf((System.nanoTime() - startedAt) / 1e9, 0.1)
        val dir = Files.createTempDirectory("microphone").toFile()
        try {
            val (format, ext) = when (outputFormat) {
                MediaRecorder.OutputFormat.MPEG_4 -> "mp4" to "m4a"
                MediaRecorder.OutputFormat.AAC_ADTS -> "adts" to "aac"
                MediaRecorder.OutputFormat.MPEG_2_TS -> "mpegts" to "ts"
                MediaRecorder.OutputFormat.WEBM -> "webm" to "webm"
                MediaRecorder.OutputFormat.OGG -> "ogg" to "ogg"
                // DEFAULT, THREE_GPP and the AMR formats: 3GP (Debian's ffmpeg has no AMR encoder; AAC instead).
                else -> "3gp" to "3gp"
            }
            val codec = when (audioEncoder) {
                MediaRecorder.AudioEncoder.VORBIS -> "libvorbis"
                MediaRecorder.AudioEncoder.OPUS -> "libopus"
                else -> "aac"
            }
            val rate = audioSamplingRate.takeIf { it > 0 } ?: when (audioEncoder) {
                MediaRecorder.AudioEncoder.AMR_NB -> 8000
                MediaRecorder.AudioEncoder.AMR_WB -> 16000
                else -> 0
            }
            val source = speech
            val input = if (source != null) listOf("-i", source.absolutePath)
            else listOf("-f", "lavfi", "-t", "%.3f".format(java.util.Locale.ROOT, seconds), "-i", "anullsrc=r=44100:cl=mono")
            val out = File(dir, "take.$ext")
            val command = listOf("ffmpeg", "-nostdin", "-y", "-loglevel", "error") + input +
                listOf("-vn", "-c:a", codec, "-ac", (audioChannels.takeIf { it > 0 } ?: 1).toString()) +
                (if (rate > 0) listOf("-ar", rate.toString()) else emptyList()) +
                (if (audioEncodingBitRate > 0) listOf("-b:a", audioEncodingBitRate.toString()) else emptyList()) +
                listOf("-f", format, out.absolutePath)
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            process.outputStream.close()
            val log = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.MINUTES)
            if (process.exitValue() != 0) throw RuntimeException("stop failed: ffmpeg: $log")
            val fd = outputFileDescriptor
            if (outputPath != null) out.copyTo(File(outputPath), overwrite = true)
            else if (fd != null) FileOutputStream(fd).apply { write(out.readBytes()); flush() }
        } finally {
            dir.deleteRecursively()
        }
    }
}
