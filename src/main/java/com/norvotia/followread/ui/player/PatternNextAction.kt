/*
 * Moves the practice screen to the next pattern, wrapping from the last back to the first, and
 * clears the per-sentence state. After the index moves, all recording and Q&A state holders are
 * passed to resetForPatternSwitch so nothing from the old sentence carries over.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.CoreAnalysisResponse

internal fun PatternNextAction(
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
            // Returns early when hasPatterns is false, because the modulo below would throw
            // ArithmeticException on an empty pattern list.
            if (!hasPatterns) return
            // Wraps around at the end. With 3 patterns, index 2 becomes (2 + 1) % 3 = 0, and index
            // 0 becomes 1.
            currentIndex.value = (currentIndex.value + 1) % patterns.value.size
            // 切换练习句子时重置已修正句子，避免旧句残留
            correctedSentence.value = ""
            resetForPatternSwitch(hasRecorded, recognizedText, isTranscribing, submitMessage, qaSubmitMessage, qaInput, qaHistory, qaCount, qaRecordAutoStopJob, qaRecorder, isQaRecording, qaRecordingFilePath, isRecording, recordAutoStopJob, recorder, recordingFilePath)
}
