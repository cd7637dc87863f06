/*
 * Converts a recorded question at path to a cached WAV, sends it to transcribeOnServer, and writes
 * the joined transcript into qaInput. While the call runs, isQaTranscribing and qaSubmitMessage
 * carry its progress, and every failure message goes to submitMessage instead. The finally block
 * resets both progress states and deletes the WAV on every exit, including exceptions and
 * cancellation.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.upload.MediaProcessHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitQaQuestion(
    context: Context,
    materialPublicId: String,
    pattern: CoreAnalysisResponse.Pattern,
    isQaTranscribing: MutableState<Boolean>,
    qaSubmitMessage: MutableState<String?>,
    path: String,
    submitMessage: MutableState<String?>,
    qaInput: MutableState<String>,
) {
    isQaTranscribing.value = true
    qaSubmitMessage.value = "正在识别你的问题…"
    // The millisecond timestamp in the name usually keeps repeated submissions for the same
    // material from sharing one file.
    val file = File(context.cacheDir, "sp_qa_${materialPublicId}_${System.currentTimeMillis()}.wav")
    try {
        val ok = withContext(Dispatchers.IO) {
            MediaProcessHelper.processToWav(path, file.absolutePath)
        }
        if (ok) {
            val r = transcribeOnServer(
                file, materialPublicId, pattern.id, "sentence_followup",
            )
            r.fold(
                onSuccess = { list ->
                    val full = list.joinToString(" ") { it.first }.trim()
                    if (full.isNotBlank()) qaInput.value = takeMaxTextUnits(full, 50)
                    else submitMessage.value = "没有识别到有效问题，可以再说一次"
                },
                onFailure = { e ->
                    submitMessage.value = e.message ?: "语音识别失败，请稍后重试"
                },
            )
        } else {
            submitMessage.value = "问题音频处理失败，请重试"
        }
    } finally {
        isQaTranscribing.value = false
        qaSubmitMessage.value = null
        // runCatching stops a failed delete from throwing out of finally and replacing the
        // original exception.
        runCatching { file.delete() }
    }
}
