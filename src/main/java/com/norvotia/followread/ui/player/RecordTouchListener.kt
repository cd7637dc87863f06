/*
 * Turns press-and-hold on the record button into recording. A press starts recording, or first
 * requests the microphone permission. A release or cancel stops a hold-started recording and hands
 * it to transcription. All recording state lives in the MutableState fields shared with the
 * screen, and the actual work is delegated to startRecordingNow and stopRecordingAndTranscribe,
 * which receive the same states. The press must arrive before the release for this listener to
 * stop a hold-started recording.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.view.MotionEvent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 按住录音：按下时开始录音（缺少权限则先申请），抬起或取消时停止录音并转写。 */
private class RecordTouchListener(
    private val recordFabEnabled: Boolean,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isTranscribing: MutableState<Boolean>,
    private val hasSubmittedFeedback: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val showRecordPermissionError: MutableState<Boolean>,
    private val pendingStartRecordingAfterPermission: MutableState<Boolean>,
    private val recordingStartedByHold: MutableState<Boolean>,
    private val fingerDown: MutableState<Boolean>,
    private val materialPublicId: String,
    private val scope: CoroutineScope,
    private val recordingFilePath: MutableState<String?>,
    private val recorder: MutableState<MediaRecorder?>,
    private val submitMessage: MutableState<String?>,
    private val recordAutoStopJob: MutableState<Job?>,
    private val currentPhraseId: String?,
    private val recognizedText: MutableState<String>,
    private val hasRecorded: MutableState<Boolean>
) : (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean {
        // Returning false leaves the event unconsumed while the button is disabled or a
        // transcription is running, so no new recording can begin during transcription.
        if (!recordFabEnabled || isTranscribing.value) return false
        // Once feedback has been submitted, touches are ignored entirely.
        if (hasSubmittedFeedback.value) return false
        when (event.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                // A repeated press while already recording is consumed without starting a second
                // recorder.
                if (isRecording.value) return true
                val permissionMissing = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
                // Without permission, this press only resets the error flag, marks a start as
                // pending and launches the request. It neither sets fingerDown nor starts
                // recording, and recordingStartedByHold stays false, so the matching release stops
                // nothing.
                if (permissionMissing) {
                    showRecordPermissionError.value = false
                    pendingStartRecordingAfterPermission.value = true
                    recordingStartedByHold.value = false
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    return true
                }
                showRecordPermissionError.value = false
                fingerDown.value = true
                // Marks this recording as hold-started, which the release branch requires before
                // it stops the recording.
                recordingStartedByHold.value = true
                startRecordingNow(
                    context = context,
                    materialPublicId = materialPublicId,
                    scope = scope,
                    isRecording = isRecording,
                    isTranscribing = isTranscribing,
                    recordingFilePath = recordingFilePath,
                    recorder = recorder,
                    submitMessage = submitMessage,
                    recordAutoStopJob = recordAutoStopJob,
                    currentPhraseId = currentPhraseId,
                    recordingStartedByHold = recordingStartedByHold,
                    recognizedText = recognizedText,
                    hasRecorded = hasRecorded
                )
                return true
            }
            android.view.MotionEvent.ACTION_UP,
            android.view.MotionEvent.ACTION_CANCEL -> {
                fingerDown.value = false
                // Releasing also clears any start still pending on the permission request.
                pendingStartRecordingAfterPermission.value = false
                // Captured before the flag is cleared below, because reading it afterwards would
                // always give false. A recording that was not started by a hold, or one that has
                // already ended, is left alone.
                val shouldStopNow = recordingStartedByHold.value && isRecording.value
                recordingStartedByHold.value = false
                if (shouldStopNow) {
                    stopRecordingAndTranscribe(
                        scope = scope,
                        recordingFilePath = recordingFilePath,
                        recordAutoStopJob = recordAutoStopJob,
                        recorder = recorder,
                        isRecording = isRecording,
                        recordingStartedByHold = recordingStartedByHold,
                        context = context,
                        materialPublicId = materialPublicId,
                        currentPhraseId = currentPhraseId,
                        isTranscribing = isTranscribing,
                        submitMessage = submitMessage,
                        recognizedText = recognizedText,
                        hasRecorded = hasRecorded
                    )
                }
                // Up and cancel are always consumed, even when nothing was stopped.
                return true
            }
            else -> return false
        }
    }
}
