/*
 * Moves the practice screen back one pattern, wrapping from the first to the last. It then clears
 * the corrected sentence and passes the recording and Q&A state to resetForPatternSwitch, the same
 * way the next action does.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.CoreAnalysisResponse

internal fun PatternPreviousAction(
    hasPatterns: Boolean,
    currentIndex: MutableState<Int>,
    patterns: MutableState<List<CoreAnalysisResponse.Pattern>>,
    correctedSentence: MutableState<String>,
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
    recordingFilePath: MutableState<String?>
) {
            // Skips the switch when hasPatterns is false, because on an empty list the size - 1
            // branch below would set the index to -1.
            if (!hasPatterns) return
            // Index 0 wraps to the last entry. With 4 patterns, 0 becomes 3, while 2 simply
            // becomes 1.
            currentIndex.value =
                if (currentIndex.value == 0) patterns.value.size - 1 else currentIndex.value - 1
            correctedSentence.value = ""
            resetForPatternSwitch(hasRecorded, recognizedText, isTranscribing, submitMessage, qaSubmitMessage, qaInput, qaHistory, qaCount, qaRecordAutoStopJob, qaRecorder, isQaRecording, qaRecordingFilePath, isRecording, recordAutoStopJob, recorder, recordingFilePath)
}
