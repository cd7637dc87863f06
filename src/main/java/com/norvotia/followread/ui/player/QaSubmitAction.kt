package com.norvotia.followread.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.SentencePracticeStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Submits the typed question for the current pattern. It returns early when the button is
 * disabled, when the paid-member check fails or when the trimmed input is empty.
 */
private fun QaSubmitAction(
    qaButtonEnabled: Boolean,
    scope: CoroutineScope,
    isPaidMember: () -> Boolean,
    context: Context,
    qaInput: MutableState<String>,
    practiceStore: SentencePracticeStore,
    materialPublicId: String,
    pattern: CoreAnalysisResponse.Pattern,
    isSubmitting: MutableState<Boolean>,
    submitMessage: MutableState<String>,
    qaSubmitMessage: MutableState<String>,
    qaHistory: MutableState<List<Pair<String, String>>>,
    qaCount: MutableState<Int>,
    recognizedText: MutableState<String>,
    feedbackBadge: MutableState<String>,
    feedbackComment: MutableState<String>,
    correctedSentence: MutableState<String>,
    feedbackLevel: MutableState<String?>
) {
                        if (!qaButtonEnabled) return
                        if (!requirePaidMemberForAiSubmit(isPaidMember, context)) return
                        val q = qaInput.value.trim()
                        if (q.isEmpty()) return
                        scope.launch {
                            submitMessage.value = ""
                            qaSubmitMessage.value = ""
                            // The question is appended with an empty answer before the request, so
                            // the last entry can be filled in below. Input is cleared and the
                            // count raised even if the request then fails.
                            qaHistory.value = qaHistory.value +
                                (q to "")
                            qaInput.value = ""
                            qaCount.value = qaCount.value + 1
                            val result =
                                runCatching {
                                    withContext(Dispatchers.IO) {
                                        practiceStore.submitQa(
                                            materialPublicId = materialPublicId,
                                            patternNo = pattern.pattern_no,
                                            question = q
                                        )
                                    }
                                }.getOrElse { e ->
                                    qaSubmitMessage.value =
                                        e.message ?: "提交失败，请检查网络后重试。"
                                    // On failure the placeholder entry keeps its empty answer, and
                                    // isSubmitting and the feedback fields are left as they were.
                                    return@launch
            }
                            isSubmitting.value = true
                            recognizedText.value = result.recognized_text
                            feedbackBadge.value = result.feedback_badge
                            feedbackComment.value = result.feedback_comment
                            correctedSentence.value =
                                (result.corrected_sentence ?: "").toString()
                            feedbackLevel.value = result.feedback_level
                            // Only the entry at the last index receives answer_text. All earlier
                            // entries are kept unchanged.
                            qaHistory.value = qaHistory.value.mapIndexed { idx, pair ->
                                if (idx == qaHistory.value.lastIndex) {
                                    pair.first to (result.answer_text).toString()
                                } else {
                                    pair
                                }
                            }
                        // Reached only on success, because a failed request returns from the
                        // launch above.
                        submitMessage.value = practiceStore.pendingReviewMessage()
                    }
}
