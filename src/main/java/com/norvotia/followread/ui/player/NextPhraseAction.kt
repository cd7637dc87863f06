/*
 * Moves the player to the next phrase as a no-argument callback, so an instance can be passed
 * anywhere a () -> Unit is expected. It holds the Compose state holders for the phrase index, the
 * phrase list and each recording and feedback flag. On each call it moves the index forward, then
 * passes all the other holders to resetForPhraseSwitch. Because they are MutableState, any
 * composable reading them sees the writes.
 */
package com.norvotia.followread.ui.player

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import kotlinx.coroutines.Job

internal class NextPhraseAction(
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
     * Does nothing when hasPhrases was false at construction; that flag is fixed for the instance,
     * while the list size is read fresh on every call.
     */
    override fun invoke() {
        // With three phrases, index 0 becomes 1 and index 2 becomes (2 + 1) % 3 = 0.
        if (hasPhrases) {
            // Wraps around to the first phrase after the last one.
            currentIndexDelegate.value =
                (currentIndexDelegate.value + 1) % phrasesDelegate.value.size
            // The reset runs only after the index has changed and only inside this branch, so a
            // call with no phrases leaves recording and feedback state untouched.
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
