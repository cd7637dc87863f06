/*
 * Handles the auto-stop path for a voice question. After 15 seconds it stops and releases the
 * shared recorder if recording is still on. It then converts the file to a temporary WAV on the IO
 * dispatcher, sends it to transcribeOnServer, and puts the joined recognized text, passed through
 * takeMaxTextUnits with a limit of 50, into qaInput. Errors become user-facing text in
 * submitMessage. QaRecordToggleAction cancels this coroutine when the user stops recording
 * manually.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun stopAndTranscribeQa(
    context: Context,
    materialPublicId: String,
    pattern: CoreAnalysisResponse.Pattern,
    isQaRecording: MutableState<Boolean>,
    qaRecordingFilePath: MutableState<String?>,
    qaRecorder: MutableState<MediaRecorder?>,
    isQaTranscribing: MutableState<Boolean>,
    qaSubmitMessage: MutableState<String?>,
    submitMessage: MutableState<String?>,
    qaInput: MutableState<String>
) {
    // The delay is cancellable, so a manual stop that cancels the job ends this call here without
    // touching any state.
    delay(15_000)
    if (!isQaRecording.value) return  // 用户已手动停止，什么都不做

    val path = qaRecordingFilePath.value
    // 停止录制
    try { qaRecorder.value?.stop() } catch (e: Exception) {
        // ignore stop failure
    }
    // 释放录音
    try { qaRecorder.value?.release() } catch (e: Exception) {
        // ignore cleanup failure
    } finally {
        qaRecorder.value = null
    }
    isQaRecording.value = false

    if (path.isNullOrBlank()) return

    isQaTranscribing.value = true
    qaSubmitMessage.value = "正在识别你的问题…"
    // The WAV goes directly under cacheDir, with a timestamp in its name.
    val wav = File(context.cacheDir, "sp_qa_${materialPublicId}_${System.currentTimeMillis()}.wav")
    try {
        val ok = withContext(Dispatchers.IO) { convertToWav(path, wav) }
        if (ok) {
            // The result is a Result that is folded: on success the recognized pieces are joined
            // with spaces, and on failure the exception message is shown.
            transcribeOnServer(wav, materialPublicId, pattern.id, "sentence_followup").fold(
                onSuccess = { sentences ->
                    val text = sentences.joinToString(" ", transform = SentenceTextExtractor).trim()
                    if (text.isNotBlank()) {
                        // Replaces any text already typed into the question box.
                        qaInput.value = takeMaxTextUnits(text, 50)
                    } else {
                        submitMessage.value = "没有识别到有效问题，可以再说一次"
                    }
                },
                onFailure = { submitMessage.value = it.message ?: "语音识别失败，请稍后重试" }
            )
        } else {
            submitMessage.value = "问题音频处理失败，请重试"
        }
    } finally {
        isQaTranscribing.value = false
        qaSubmitMessage.value = null
        // runCatching keeps a failed delete from replacing an exception thrown in the try block.
        runCatching { wav.delete() }
    }
}
