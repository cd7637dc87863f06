/*
 * Submits one follow-up question about a practiced sentence pattern by appending it to the shown
 * history with a null answer and saving that before calling the server. If that first save fails,
 * the append is undone and the call stops. On an HTTP error, a nonzero API code or a thrown
 * exception, the pending entry is dropped, the question is restored to the input, the trimmed
 * history is re-saved and an error message is set. On success the placeholder gets the reply and
 * is saved again.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.SentencePracticeFeedbackBody
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.SentencePracticeStore
import com.norvotia.followread.di.NetworkModule
import java.util.concurrent.CancellationException

internal suspend fun submitSentencePractice(
    question: String,
    practiceStore: SentencePracticeStore,
    materialPublicId: String,
    pattern: CoreAnalysisResponse.Pattern,
    isSubmitting: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    qaSubmitMessage: MutableState<String?>,
    qaHistory: MutableState<List<Pair<String, String?>>>,
    qaInput: MutableState<String>,
    qaCount: MutableState<Int>,
    recognizedText: MutableState<String>,
    feedbackBadge: MutableState<String>,
    feedbackComment: MutableState<String>,
    correctedSentence: MutableState<String>,
    feedbackLevel: MutableState<String?>,
) {
    // Saves the given history together with the current recognized text and feedback fields in a
    // single saveRecord call.
    suspend fun saveHistory(history: List<Pair<String, String?>>) {
        practiceStore.saveRecord(
            materialPublicId = materialPublicId,
            patternId = pattern.id,
            asrText = recognizedText.value,
            feedbackBadge = feedbackBadge.value,
            feedbackComment = feedbackComment.value,
            correctedSentence = correctedSentence.value,
            feedbackLevel = feedbackLevel.value,
            qaHistory = history.map { item ->
                SentencePracticeStore.QaItem(question = item.first, answer = item.second)
            },
        )
    }

    // Undoes the append by dropping the last entry, putting the question back into the input and
    // recomputing the count from the shorter list.
    fun rollBack() {
        qaHistory.value = qaHistory.value.dropLast(1)
        qaInput.value = question
        qaCount.value = qaHistory.value.size.coerceAtMost(2)
    }

    isSubmitting.value = true
    submitMessage.value = null
    qaSubmitMessage.value = null
    val nextHistory = qaHistory.value + (question to null)
    qaHistory.value = nextHistory
    qaInput.value = ""
    // The count is capped at 2, so a history of 3 entries gives 2.
    qaCount.value = nextHistory.size.coerceAtMost(2)
    try {
        saveHistory(nextHistory)
    } catch (e: Exception) {
        rollBack()
        qaSubmitMessage.value = "保存失败，请重试"
        isSubmitting.value = false
        return
    }
    try {
        // The new question is left out of the transcript because it is sent on its own as
        // followupQuestion.
        val prior = nextHistory.dropLast(1)
        val formattedHistory = buildString {
            append("T: ").append(feedbackComment.value)
            if (correctedSentence.value.isNotBlank()) {
                append("\nT: ").append(correctedSentence.value)
            }
            prior.forEach { (q, a) ->
                append("\nS: ").append(q)
                if (!a.isNullOrBlank()) append("\nT: ").append(a)
            }
        }
        val body = SentencePracticeFeedbackBody(
            materialPublicId = materialPublicId,
            patternId = pattern.id,
            pattern = pattern.pattern,
            asrText = recognizedText.value,
            originalSentence = pattern.originalSentence,
            exampleSentence = pattern.example,
            followupQuestion = question,
            followupHistory = formattedHistory,
        )
        val resp = NetworkModule.apiService.sentencePracticeFeedback(body)
        val bodyObj = resp.body()
        if (!resp.isSuccessful || bodyObj == null) {
            rollBack()
            // The re-save is best effort, and any failure is ignored so the error message still
            // appears.
            runCatching { saveHistory(qaHistory.value) }
            val raw: String? = runCatching { resp.errorBody()?.string() }.getOrNull()
            val msg = raw?.let { extractApiMessageFromRaw(it) }
            qaSubmitMessage.value = msg ?: "请求失败（${resp.code()}）"
            return
        }
        if (bodyObj.code != 0) {
            rollBack()
            runCatching { saveHistory(qaHistory.value) }
            qaSubmitMessage.value = bodyObj.message?.takeIf { it.isNotBlank() } ?: "请求失败（${bodyObj.code}）"
            return
        }
        // The reply falls back from qaReplyZh to commentZh to a fixed hint, and blank values count
        // as missing.
        val qaReply = bodyObj.data?.qaReplyZh?.takeIf { it.isNotBlank() }
            ?: bodyObj.data?.commentZh?.takeIf { it.isNotBlank() }
            ?: "AI 暂无额外说明，可以再问一次。"
        qaHistory.value = nextHistory.dropLast(1) + (question to qaReply)
        qaCount.value = qaHistory.value.size.coerceAtMost(2)
        saveHistory(qaHistory.value)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        rollBack()
        runCatching { saveHistory(qaHistory.value) }
        qaSubmitMessage.value = "AI 回答失败，请稍后重试"
    } finally {
        isSubmitting.value = false
    }
}
