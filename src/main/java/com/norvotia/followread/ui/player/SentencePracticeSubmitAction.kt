/*
 * Sends one spoken sentence attempt for a pattern to the feedback API and writes the outcome into
 * Compose state owned by the caller. The class is a () -> Unit, so it can be handed over directly
 * as a click handler. A call first passes the submitting and paid-member guards, then launches a
 * coroutine that posts the recognized text, fills the feedback states, clears the Q&A states,
 * saves the record and marks the pattern as submitted. On any failure only submitMessage is set.
 */
package com.norvotia.followread.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.SentencePracticeFeedbackBody
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.SentencePracticeStore
import com.norvotia.followread.di.NetworkModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SentencePracticeSubmitAction(
    private val scope: CoroutineScope,
    private val isSubmitting: MutableState<Boolean>,
    private val isPaidMember: () -> Boolean,
    private val context: Context,
    private val materialPublicId: String,
    private val pattern: CoreAnalysisResponse.Pattern,
    private val practiceStore: SentencePracticeStore,
    private val submitMessage: MutableState<String?>,
    private val recognizedText: MutableState<String>,
    private val feedbackLevel: MutableState<String?>,
    private val feedbackBadge: MutableState<String>,
    private val feedbackComment: MutableState<String>,
    private val correctedSentence: MutableState<String>,
    private val hasSubmittedFeedback: MutableState<Boolean>,
    private val qaInput: MutableState<String>,
    private val qaHistory: MutableState<List<Pair<String, String?>>>,
    private val qaCount: MutableState<Int>,
    private val submittedPatternIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Skips the call while a previous request is still in flight; the flag is raised inside
        // the coroutine and cleared in finally.
        if (isSubmitting.value) return
        // Returns without launching when requirePaidMemberForAiSubmit reports false.
        if (!requirePaidMemberForAiSubmit(isPaidMember, context)) return
        scope.launch {
            isSubmitting.value = true
            submitMessage.value = null
            try {
                val resp = NetworkModule.apiService.sentencePracticeFeedback(
                    SentencePracticeFeedbackBody(
                        materialPublicId = materialPublicId,
                        patternId = pattern.id,
                        pattern = pattern.pattern,
                        asrText = recognizedText.value,
                        originalSentence = pattern.originalSentence,
                        exampleSentence = pattern.example,
                    ),
                )
                // Success needs both an HTTP 2xx status and a non-null body; anything else goes to
                // the error-body branch.
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    if (body.code != 0) {
                        // A blank or missing server message falls back to text carrying the code,
                        // e.g. code 5 gives a message ending in "（5）".
                        submitMessage.value = body.message?.takeIf { it.isNotBlank() } ?: "点评失败（${body.code}）"
                        return@launch
                    }
                    val data = body.data
                    // Lowercasing lets "GOOD" match "good"; a null level becomes "ok", which, like
                    // any unknown level, gets the default badge.
                    val levelRaw = data?.level?.lowercase() ?: "ok"
                    feedbackLevel.value = levelRaw
                    feedbackBadge.value = when (levelRaw) {
                        "good" -> "很好 👍"
                        "retry" -> "再试一次"
                        else -> "还不错"
                    }
                    feedbackComment.value = data?.commentZh ?: "不错！可以再慢一点，把关键词读清楚哦。"
                    // Keeps the previous corrected sentence when the response has none.
                    correctedSentence.value = data?.correctedEn ?: correctedSentence.value
                    hasSubmittedFeedback.value = true
                    // New feedback starts a fresh Q&A thread, so the record below is saved with an
                    // empty history to match.
                    qaInput.value = ""
                    qaHistory.value = emptyList()
                    qaCount.value = 0
                    practiceStore.saveRecord(
                        materialPublicId = materialPublicId,
                        patternId = pattern.id,
                        asrText = recognizedText.value,
                        feedbackBadge = feedbackBadge.value,
                        feedbackComment = feedbackComment.value,
                        correctedSentence = correctedSentence.value,
                        feedbackLevel = feedbackLevel.value,
                        qaHistory = emptyList(),
                    )
                    // Set addition, so resubmitting the same pattern leaves the set unchanged.
                    submittedPatternIds.value = submittedPatternIds.value + pattern.id
                } else {
                    // Reading the error body can throw; runCatching turns that into null, which
                    // leads to the fallback with the HTTP status.
                    val raw = runCatching { resp.errorBody()?.string() }.getOrNull()
                    val apiMsg = raw?.let { rawText -> extractApiMessageFromRaw(rawText) }
                    submitMessage.value = apiMsg ?: "请求失败（${resp.code()}）"
                }
            } catch (_: Exception) {
                submitMessage.value = "点评失败，请稍后重试"
            } finally {
                isSubmitting.value = false
            }
        }
    }
}
