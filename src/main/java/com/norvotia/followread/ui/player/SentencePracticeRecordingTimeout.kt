/*
 * Waits 30 seconds and, if recording is still running, stops and releases the recorder, converts
 * the captured file to WAV on the IO dispatcher, sends it for server transcription and writes the
 * capped text back. The caller's Compose MutableState objects carry all results: isRecording and
 * isTranscribing show progress, and submitMessage carries each status or error.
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

/**
 * 录音满 30 秒后自动停止，并转换、识别录音内容。
 */
internal suspend fun stopRecordingAfterTimeout(
    context: Context,
    materialPublicId: String,
    pattern: CoreAnalysisResponse.Pattern?,
    isRecording: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    recordingFilePath: MutableState<String?>,
    recorder: MutableState<MediaRecorder?>,
    isTranscribing: MutableState<Boolean>,
    recognizedText: MutableState<String>,
    hasRecorded: MutableState<Boolean>,
) {
    delay(30_000)
    // If recording already ended during the wait, the function returns without touching any state.
    if (!isRecording.value) return
    submitMessage.value = "录音已达 30 秒，已自动停止"
    val currentPath = recordingFilePath.value
    try {
        recorder.value?.stop()
    } catch (_: Exception) {
    }
    try {
        recorder.value?.release()
    } catch (_: Exception) {
    } finally {
        // Cleared in finally so the state never keeps a released recorder, even when release
        // throws.
        recorder.value = null
    }
    isRecording.value = false
    // Without a recorded file there is nothing to convert, so the flow ends after the recorder is
    // stopped.
    if (currentPath.isNullOrBlank()) return
    isTranscribing.value = true
    // The timestamp keeps repeated attempts for the same material apart; the file is deleted in
    // the finally block.
    val wavFile = File(context.cacheDir, "sp_${materialPublicId}_${System.currentTimeMillis()}.wav")
    try {
        val converted = withContext(Dispatchers.IO) {
            MediaProcessHelper.processToWav(currentPath, wavFile.absolutePath)
        }
        if (converted) {
            transcribeOnServer(
                wavFile,
                materialPublicId,
                pattern?.id,
                "sentence_main",
            ).onSuccess { segments ->
                recognizedText.value = takeMaxTextUnits(segments.joinToString(" ") { it.first }, 50)
                // A blank result leaves hasRecorded false and asks the user to speak again.
                hasRecorded.value = recognizedText.value.isNotBlank()
                if (!hasRecorded.value) submitMessage.value = "没有识别到有效内容，可以再说一次"
            }.onFailure { error ->
                submitMessage.value = error.message ?: "语音识别失败，请稍后重试"
            }
        } else {
            submitMessage.value = "音频处理失败，请重试"
        }
    } finally {
        // Runs on success, failure or cancellation, so the transcribing indicator is cleared every
        // time.
        isTranscribing.value = false
        runCatching { wavFile.delete() }
    }
}
