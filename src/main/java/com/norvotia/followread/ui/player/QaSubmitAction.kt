/*
 * Handles a tap on the Q&A submit button. After three guards, it launches submitSentencePractice
 * in the given scope with the trimmed question and the screen's feedback and history state
 * holders.
 */
package com.norvotia.followread.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.SentencePracticeStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun QaSubmitAction(
    qaButtonEnabled: Boolean,
    scope: CoroutineScope,
    isPaidMember: () -> Boolean,
    context: Context,
    qaInput: MutableState<String>,
    practiceStore: SentencePracticeStore,
    materialPublicId: String,
    pattern: CoreAnalysisResponse.Pattern,
    isSubmitting: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    qaSubmitMessage: MutableState<String?>,
    qaHistory: MutableState<List<Pair<String, String?>>>,
    qaCount: MutableState<Int>,
    recognizedText: MutableState<String>,
    feedbackBadge: MutableState<String>,
    feedbackComment: MutableState<String>,
    correctedSentence: MutableState<String>,
    feedbackLevel: MutableState<String?>
) {
                        // Does nothing while the button is disabled, so a tap on the disabled
                        // button never submits.
                        if (!qaButtonEnabled) return
                        // Stops when requirePaidMemberForAiSubmit returns false. This membership
                        // check runs before the input is even read.
                        if (!requirePaidMemberForAiSubmit(isPaidMember, context)) return
                        val q = qaInput.value.trim()
                        // Input made only of whitespace trims to empty and is never sent; for
                        // example, "   " submits nothing.
                        if (q.isEmpty()) return
                        // The request runs in a coroutine started from scope, so this function
                        // returns right away without waiting for the result.
                        scope.launch {
                            submitSentencePractice(
                                q, practiceStore, materialPublicId, pattern, isSubmitting, submitMessage, qaSubmitMessage,
                                qaHistory, qaInput, qaCount, recognizedText, feedbackBadge, feedbackComment,
                                correctedSentence, feedbackLevel,
                            )
                        }
}
