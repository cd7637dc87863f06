/*
 * Restarts practice on the current pattern without changing the index. It clears the corrected
 * sentence and the feedback level, runs the shared resetForPatternSwitch over the recording and
 * Q&A state, and then marks feedback as not yet submitted.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal fun PatternResetAction(
    correctedSentence: MutableState<String>,
    feedbackLevel: MutableState<String?>,
    hasRecorded: MutableState<Boolean>,
    recognizedText: MutableState<String>,
    isTranscribing: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    qaSubmitMessage: MutableState<String?>,
    qaInput: MutableState<String>,
    qaHistory: MutableState<List<Pair<String, String?>>>,
    qaCount: MutableState<Int>,
    qaRecordAutoStopJob: MutableState<kotlinx.coroutines.Job?>,
    qaRecorder: MutableState<android.media.MediaRecorder?>,
    isQaRecording: MutableState<Boolean>,
    qaRecordingFilePath: MutableState<String?>,
    isRecording: MutableState<Boolean>,
    recordAutoStopJob: MutableState<kotlinx.coroutines.Job?>,
    recorder: MutableState<android.media.MediaRecorder?>,
    recordingFilePath: MutableState<String?>,
    hasSubmittedFeedback: MutableState<Boolean>
) {
    correctedSentence.value = ""
    // Unlike the next and previous actions, this reset also clears feedbackLevel and
    // hasSubmittedFeedback, which those actions leave unchanged.
    feedbackLevel.value = null
    resetForPatternSwitch(hasRecorded, recognizedText, isTranscribing, submitMessage, qaSubmitMessage, qaInput, qaHistory, qaCount, qaRecordAutoStopJob, qaRecorder, isQaRecording, qaRecordingFilePath, isRecording, recordAutoStopJob, recorder, recordingFilePath)
    hasSubmittedFeedback.value = false
}
