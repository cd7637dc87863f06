/*
 * Waits fifteen seconds, then, if the question recording is still running, stops and releases the
 * recorder, converts the captured file to WAV on the IO dispatcher and sends it for transcription.
 * Recognized text goes into the question input, while conversion failures, empty results and
 * transcription errors set the submit message instead. Every piece of state is a caller-owned
 * MutableState, so the stopped recorder, cleared flag and transcribing flag are visible to the UI
 * as they change.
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

internal suspend fun handleQaRecording(
    context: Context,
    materialPublicId: String,
    pattern: CoreAnalysisResponse.Pattern?,
    isQaRecording: MutableState<Boolean>,
    qaRecordingFilePath: MutableState<String?>,
    qaRecorder: MutableState<MediaRecorder?>,
    isQaTranscribing: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    qaInput: MutableState<String>
) {
    // Stop the question recording automatically after 15 seconds
    delay(15_000L)
    // The flag is checked only after the delay, so a recording the user already stopped makes this
    // return without touching anything.
    if (!isQaRecording.value) return
    val sourcePath = qaRecordingFilePath.value
    // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, so the error
    // is swallowed and release still runs.
    try {
        qaRecorder.value?.stop()
    } catch (e: Exception) {
    }
    try {
        qaRecorder.value?.release()
    } catch (e: Exception) {
    } finally {
        // Clearing the holder in finally means a released recorder is never left in state for
        // later use.
        qaRecorder.value = null
    }
    isQaRecording.value = false
    if (sourcePath.isNullOrBlank()) return

    isQaTranscribing.value = true
    // The timestamp gives each question attempt its own temporary WAV name.
    val wavFile = File(context.cacheDir, "sp_qa_${materialPublicId}_${System.currentTimeMillis()}.wav")
    try {
        val processOk = withContext(Dispatchers.IO) {
            MediaProcessHelper.processToWav(sourcePath, wavFile.absolutePath)
        }
        if (!processOk) {
            submitMessage.value = "问题音频处理失败，请重试"
            return
        }
        transcribeOnServer(
            wavFile,
            materialPublicId,
            pattern?.id,
            "sentence_followup"
        ).fold(
            onSuccess = { allSegments ->
                val text = allSegments.joinToString(" ") { it.first }.trim()
                if (text.isNotBlank()) {
                    // Long questions are cut to at most 50 text units.
                    qaInput.value = takeMaxTextUnits(text, 50)
                } else {
                    submitMessage.value = "没有识别到有效问题，可以再说一次"
                }
            },
            onFailure = { error ->
                submitMessage.value = error.message ?: "语音识别失败，请稍后重试"
            }
        )
    } finally {
        isQaTranscribing.value = false
        // Runs on every exit, including the early return after a failed conversion, so temporary
        // WAVs do not pile up in the cache.
        runCatching { wavFile.delete() }
    }
}
