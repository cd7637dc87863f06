/*
 * Auto-stop path for sentence recording: after 30 seconds it tears down the recorder, converts the
 * raw file to WAV off the main thread and sends it to transcribeOnServer. Results come back only
 * through the MutableState arguments: the recognized text, hasRecorded, isTranscribing and a user
 * message. A manual stop has to clear isRecording or cancel this coroutine, because the flag check
 * after the delay is the only thing that keeps a second teardown from running.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.media.MediaRecorder

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.upload.MediaProcessHelper

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Stops a recording still running after 30 seconds, converts it to WAV and transcribes it.
private suspend fun recordSentenceAudio(
    context: Context,
    materialPublicId: String,
    pattern: CoreAnalysisResponse.Pattern,
    isRecording: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    recordingFilePath: MutableState<String?>,
    recorder: MutableState<MediaRecorder?>,
    isTranscribing: MutableState<Boolean>,
    recognizedText: MutableState<String>,
    hasRecorded: MutableState<Boolean>,
) {
    delay(30_000L)
    // If the user has already stopped, the function returns without touching any state.
    if (!isRecording.value) return
    submitMessage.value = "录音已达 30 秒，已自动停止"
    val rawPath = recordingFilePath.value
    // Stop and release errors are ignored, so teardown always finishes, and the finally block
    // clears the recorder reference even if release throws.
    try {
        recorder.value?.stop()
    } catch (e: Exception) {
    }
    try {
        recorder.value?.release()
    } catch (e: Exception) {
    } finally {
        recorder.value = null
    }
    isRecording.value = false
    // With no raw file there is nothing to transcribe, so isTranscribing is never set.
    if (rawPath.isNullOrBlank()) return
    isTranscribing.value = true
    // The timestamp keeps repeated attempts on the same material from reusing a cache file name.
    val wavFile = File(context.cacheDir, "sp_${materialPublicId}_${System.currentTimeMillis()}.wav")
    try {
        val converted = withContext(Dispatchers.IO) {
            MediaProcessHelper.processToWav(rawPath, wavFile.absolutePath)
        }
        if (!converted) {
            submitMessage.value = "音频处理失败，请重试"
            return
        }
        val segments = transcribeOnServer(wavFile, materialPublicId, pattern.id, "sentence_main")
        segments.onSuccess { data ->
            recognizedText.value = takeMaxTextUnits(data.joinToString(" ", transform = SegmentTextSelector), 50)
            // hasRecorded is true only when the joined segment text is not blank.
            hasRecorded.value = recognizedText.value.isNotBlank()
            if (!hasRecorded.value) {
                submitMessage.value = "没有识别到有效内容，可以再说一次"
            }
        }
        // Falls back to a fixed message when the exception has no message.
        segments.onFailure { error ->
            submitMessage.value = error.message ?: "语音识别失败，请稍后重试"
        }
    } finally {
        // Runs on every exit, including a failed conversion and cancellation, so the busy flag
        // clears and the temporary WAV is removed.
        isTranscribing.value = false
        runCatching { wavFile.delete() }
    }
}
