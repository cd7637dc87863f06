/*
 * Steps the player back one phrase as a no-argument callback, mirroring the forward action. It
 * keeps the same state holders, moves the shared index down by one with a wrap to the end, then
 * hands every recording and feedback holder to resetForPhraseSwitch. Both actions write the same
 * kind of index holder, so whichever one the UI calls last decides the current phrase.
 */
package com.norvotia.followread.ui.player

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import kotlinx.coroutines.Job

internal class PreviousPhraseAction(
    private val hasPhrases: Boolean,
    private val currentIndexDelegate: MutableState<Int>,
    private val phrasesDelegate: MutableState<List<CoreAnalysisResponse.Phrase>>,
    private val recordAutoStopJobDelegate: MutableState<Job?>,
    private val recorderDelegate: MutableState<MediaRecorder?>,
    private val isRecordingDelegate: MutableState<Boolean>,
    private val isTranscribingDelegate: MutableState<Boolean>,
    private val recordingFilePathDelegate: MutableState<String?>,
    private val recognizedTextDelegate: MutableState<String>,
    private val isEditingRecognizedTextDelegate: MutableState<Boolean>,
    private val hasRecordedDelegate: MutableState<Boolean>,
    private val isSubmittingDelegate: MutableState<Boolean>,
    private val submitMessageDelegate: MutableState<String?>,
    private val hasSubmittedFeedbackDelegate: MutableState<Boolean>,
    private val feedbackLevelDelegate: MutableState<String?>,
    private val feedbackCommentDelegate: MutableState<String>,
    private val correctedPhraseDelegate: MutableState<String>,
    private val fingerDownDelegate: MutableState<Boolean>,
    private val recordingStartedByHoldDelegate: MutableState<Boolean>
) : () -> Unit {

    /**
     * Skips everything, both the index change and the reset, when hasPhrases was false when the
     * instance was built. The list itself is read at call time, so its current size sets the wrap
     * target.
     */
    override fun invoke() {
        // With four phrases, index 0 becomes 4 - 1 = 3 and index 2 becomes 1. The explicit zero
        // check is used instead of a modulo because -1 % 4 stays -1 in Kotlin.
        if (hasPhrases) {
            // Wraps around to the last phrase when moving back from the first one.
            currentIndexDelegate.value =
                if (currentIndexDelegate.value == 0) phrasesDelegate.value.size - 1 else currentIndexDelegate.value - 1
            // Only reached once the new index has been written, keeping the move and the reset
            // together in one call.
            resetForPhraseSwitch(
                recordAutoStopJobDelegate = recordAutoStopJobDelegate,
                recorderDelegate = recorderDelegate,
                isRecordingDelegate = isRecordingDelegate,
                isTranscribingDelegate = isTranscribingDelegate,
                recordingFilePathDelegate = recordingFilePathDelegate,
                recognizedTextDelegate = recognizedTextDelegate,
                isEditingRecognizedTextDelegate = isEditingRecognizedTextDelegate,
                hasRecordedDelegate = hasRecordedDelegate,
                isSubmittingDelegate = isSubmittingDelegate,
                submitMessageDelegate = submitMessageDelegate,
                hasSubmittedFeedbackDelegate = hasSubmittedFeedbackDelegate,
                feedbackLevelDelegate = feedbackLevelDelegate,
                feedbackCommentDelegate = feedbackCommentDelegate,
                correctedPhraseDelegate = correctedPhraseDelegate,
                fingerDownDelegate = fingerDownDelegate,
                recordingStartedByHoldDelegate = recordingStartedByHoldDelegate
            )
        }
    }
}
