/*
 * Acts as a click callback that ignores taps while a submission is running or when the membership
 * check fails, and otherwise launches the phrase submission in the supplied coroutine scope. It
 * passes along the material and phrase data, the practice store and the mutable states shared with
 * the screen.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.PhrasePracticeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "提交评分"按钮的点击回调：
 * 未在提交中且通过付费会员校验时，在协程中提交短语反馈。
 */
internal class PhrasePracticeSubmitAction(
    private val scope: CoroutineScope,
    private val isSubmitting: MutableState<Boolean>,
    private val isPaidMember: () -> Boolean,
    private val context: Context,
    private val materialPublicId: String,
    private val phrase: CoreAnalysisResponse.Phrase,
    private val phraseEn: String,
    private val phraseZh: String,
    private val practiceStore: PhrasePracticeStore,
    private val submitMessage: MutableState<String?>,
    private val recognizedText: MutableState<String>,
    private val feedbackLevel: MutableState<String?>,
    private val feedbackComment: MutableState<String>,
    private val correctedPhrase: MutableState<String>,
    private val hasSubmittedFeedback: MutableState<Boolean>,
    private val submittedPhraseIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Returns early while isSubmitting is true, so taps during a running submission do
        // nothing.
        if (isSubmitting.value) return
        // The membership check runs before anything is launched, and a false result ends the tap
        // with nothing submitted.
        if (!requirePaidMemberForAiSubmit(isPaidMember, context)) return
        // Submission runs in the caller-owned scope, so invoke returns at once and the work is
        // cancelled along with that scope.
        scope.launch {
            submitPhraseFeedback(
                materialPublicId, phrase, phraseEn, phraseZh,
                practiceStore, isSubmitting, submitMessage,
                recognizedText, feedbackLevel, feedbackComment,
                correctedPhrase, hasSubmittedFeedback, submittedPhraseIds
            )
        }
    }
}
