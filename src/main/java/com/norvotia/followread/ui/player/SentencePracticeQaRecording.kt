/*
 * Records a spoken question from the microphone into a per-material cache file, then hands the
 * recorder, file path and status flags to handleQaRecording. All of these live in Compose
 * MutableState objects that the caller owns, so the caller's UI sees each change. The launched
 * coroutine's Job is kept in qaRecordAutoStopJob, which lets a later call cancel it. Any exception
 * during setup rolls the shared state back to idle.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 启动语音提问录音，并启动后续处理协程；启动失败时释放录音器并提示重试。
 */

fun startSentencePracticeQaRecording(
    context: Context,
    materialPublicId: String,
    scope: CoroutineScope,
    qaRecordingFilePath: MutableState<String?>,
    qaRecorder: MutableState<MediaRecorder?>,
    isQaRecording: MutableState<Boolean>,
    qaSubmitMessage: MutableState<String?>,
    qaRecordAutoStopJob: MutableState<Job?>,
    pattern: CoreAnalysisResponse.Pattern,
    isQaTranscribing: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    qaInput: MutableState<String>,
) {
    val outDir = File(context.cacheDir, "sentence_practice_qa").apply { mkdirs() }
    // The timestamp keeps each take distinct for the same material, giving names like
    // qa_<id>_<millis>.m4a.
    val outFile = File(outDir, "qa_${materialPublicId}_${System.currentTimeMillis()}.m4a")
    // The path is published before the recorder starts, so the catch block has to clear it again
    // on failure.
    qaRecordingFilePath.value = outFile.absolutePath
    try {
        @Suppress("DEPRECATION")
        MediaRecorder(context).apply {
            // The recorder is stored before it is configured, so a throw in prepare or start still
            // leaves it reachable for release in the catch block.
            qaRecorder.value = this
            // MediaRecorder needs source, then format, then encoder, then output file before
            // prepare; this gives mono AAC at 16 kHz and 64 kbps.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(16000)
            setAudioEncodingBitRate(64000)
            setAudioChannels(1)
            setOutputFile(outFile.absolutePath)
            prepare()
            start()
        }
        isQaRecording.value = true
        qaSubmitMessage.value = "正在录制你的问题…"
        // A job left from an earlier take is cancelled first, so only one follow-up coroutine
        // works on the shared state.
        qaRecordAutoStopJob.value?.cancel()
        qaRecordAutoStopJob.value = scope.launch {
            handleQaRecording(
                context = context,
                materialPublicId = materialPublicId,
                pattern = pattern,
                isQaRecording = isQaRecording,
                qaRecordingFilePath = qaRecordingFilePath,
                qaRecorder = qaRecorder,
                isQaTranscribing = isQaTranscribing,
                submitMessage = submitMessage,
                qaInput = qaInput,
            )
        }
    } catch (_: Exception) {
        qaRecordingFilePath.value = null
        try {
            qaRecorder.value?.release()
        } catch (_: Exception) {
        } finally {
            qaRecorder.value = null
        }
        isQaRecording.value = false
        // The failure text goes to submitMessage, while the progress text above goes to
        // qaSubmitMessage.
        submitMessage.value = "语音提问录音启动失败，请重试"
    }
}
