/*
 * Runs the same per-phrase reset that the next and previous actions use, but without moving to
 * another phrase, as a no-argument callback. It takes the same sixteen state holders those actions
 * pass on, but no index, list or hasPhrases flag. It forwards them all to resetForPhraseSwitch on
 * every call.
 */
package com.norvotia.followread.ui.player

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ResetPhraseAction(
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
     * Unlike the navigation actions, this runs unconditionally, so it also applies when there are
     * no phrases. The current phrase index stays as it is because this class never holds it.
     */
    override fun invoke() {
        // Named arguments match the sixteen holders by name rather than by position. Many holders
        // share the same MutableState<Boolean> type, so a swapped position would still compile.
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
