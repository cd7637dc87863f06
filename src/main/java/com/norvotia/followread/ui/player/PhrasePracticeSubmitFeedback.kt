/*
 * Sends one phrase's recognized speech for feedback and writes the result into the caller's
 * Compose state holders. isSubmitting is true for the whole call. A successful reply fills the
 * feedback fields, saves them through practiceStore and marks the phrase as submitted. Every
 * failure ends as text in submitMessage rather than an exception.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.PhrasePracticeFeedbackBody
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.PhrasePracticeStore
import com.norvotia.followread.di.NetworkModule

internal suspend fun submitPhraseFeedback(
    materialPublicId: String,
    phrase: CoreAnalysisResponse.Phrase,
    phraseEn: String,
    phraseZh: String,
    practiceStore: PhrasePracticeStore,
    isSubmitting: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    recognizedText: MutableState<String>,
    feedbackLevel: MutableState<String?>,
    feedbackComment: MutableState<String>,
    correctedPhrase: MutableState<String>,
    hasSubmittedFeedback: MutableState<Boolean>,
    submittedPhraseIds: MutableState<Set<String>>,
) {
    isSubmitting.value = true
    // Clearing the old message first keeps a stale error from showing during a new attempt.
    submitMessage.value = null
    try {
        val response = NetworkModule.apiService.phrasePracticeFeedback(
            PhrasePracticeFeedbackBody(
                materialPublicId,
                phrase.id,
                phraseEn,
                phraseZh,
                recognizedText.value,
            ),
        )
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // A 2xx reply can still report failure; only code 0 counts as accepted.
            if (body.code == 0) {
                val data = body.data
                // Missing data or fields fall back to a default level, a default comment and an
                // empty correction, and those defaults are what gets saved below.
                feedbackLevel.value = data?.level ?: "ok"
                feedbackComment.value = data?.commentZh ?: "收到啦，整体不错。可以再慢一点，把发音读清楚哦。"
                correctedPhrase.value = data?.correctedEn ?: ""
                hasSubmittedFeedback.value = true
                practiceStore.saveRecord(
                    materialPublicId,
                    phrase.id,
                    recognizedText.value,
                    feedbackLevel.value,
                    feedbackComment.value,
                    correctedPhrase.value,
                )
                // A new set is assigned so observers see the change; adding an id that is already
                // present leaves the contents the same.
                submittedPhraseIds.value = submittedPhraseIds.value + phrase.id
            } else {
                submitMessage.value = body.message?.takeIf { it.isNotBlank() }
                    ?: "点评失败（${body.code}）"
            }
        } else {
            // A failure while reading the error body falls back to the status code message.
            submitMessage.value =
                runCatching { response.errorBody()?.string() }.getOrNull()?.let { extractApiMessageFromRaw(it) }
                    ?: "请求失败（${response.code()}）"
        }
    } catch (_: Exception) {
        // Errors from saveRecord also land here, after the feedback fields and
        // hasSubmittedFeedback have already been set.
        submitMessage.value = "点评失败，请稍后重试"
    } finally {
        // This runs on every path, so the submitting flag is always turned off.
        isSubmitting.value = false
    }
}
