/*
 * Turns press-and-hold on the sentence button into a voice take. A down event checks microphone
 * permission, starts an AAC recorder writing to a cache file, and launches an auto-stop timer. An
 * up or cancel event ends a hold-started take and hands it to stopSentenceVoiceRecording. All
 * progress lives in Compose MutableState objects passed in by the caller, so the handler, the
 * timer coroutine and the stop function share the same flags, recorder and path. The stop function
 * converts the take to WAV off the main thread, sends it for transcription and publishes the text
 * or a message.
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

import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.upload.MediaProcessHelper

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Long-press record / release / submit for the sentence FAB.
 */
internal class SentenceFabTouchHandler(
    private val sentenceFabEnabled: Boolean,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val materialPublicId: String,
    private val scope: CoroutineScope,
    private val transcribingState: MutableState<Boolean>,
    private val recordingState: MutableState<Boolean>,
    private val permissionErrorState: MutableState<Boolean>,
    private val pendingStartState: MutableState<Boolean>,
    private val startedByHoldState: MutableState<Boolean>,
    private val fingerDownState: MutableState<Boolean>,
    private val recordingPathState: MutableState<String?>,
    private val recorderState: MutableState<MediaRecorder?>,
    private val submitMessageState: MutableState<String?>,
    private val autoStopJobState: MutableState<Job?>,
    private val pattern: CoreAnalysisResponse.Pattern,
    private val recognizedTextState: MutableState<String>,
    private val hasRecordedState: MutableState<Boolean>
) : (MotionEvent) -> Boolean {
    /**
     * Returns true when the event is consumed. It returns false, letting other handlers see the
     * event, when the button is disabled, during transcription, and for any action other than
     * down, up or cancel.
     */
    override fun invoke(event: MotionEvent): Boolean {
        if (!sentenceFabEnabled) return false
        // stopSentenceVoiceRecording's coroutine sets this flag, so touches are ignored until a
        // result or error arrives.
        if (transcribingState.value) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (recordingState.value) return true // ignore repeated DOWN while recording
                val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                if (!hasPerm) {
                    // Without permission no recording starts. The hold is only marked as pending
                    // and startedByHold stays false, so lifting the finger later submits nothing.
                    permissionErrorState.value = false
                    pendingStartState.value = true
                    startedByHoldState.value = false
                    fingerDownState.value = true
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    return true
                }

                permissionErrorState.value = false
                fingerDownState.value = true
                startedByHoldState.value = true
                // Takes go under the app cache, and a name like rec_<id>_<millis>.m4a keeps
                // successive takes of the same material apart.
                val dir = File(context.cacheDir, "sentence_practice").apply { mkdirs() }
                val out = File(dir, "rec_${materialPublicId}_${System.currentTimeMillis()}.m4a")
                recordingPathState.value = out.absolutePath
                try {
                    val recorder = MediaRecorder(context)
                    // The recorder is stored before configuration so the catch block can release
                    // it if any setup call throws.
                    recorderState.value = recorder
                    // MediaRecorder needs this order: source, then output format, then encoder
                    // settings and output file, then prepare before start.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    recorder.setAudioSamplingRate(16000)
                    recorder.setAudioEncodingBitRate(64000)
                    recorder.setAudioChannels(1)
                    recorder.setOutputFile(out.absolutePath)
                    recorder.prepare()
                    recorder.start()
                    // This flag is set only after start succeeds, and the release branch submits
                    // only while it is true.
                    recordingState.value = true
                    submitMessageState.value = null
                    // Cancelling any earlier timer keeps a single auto-stop job per take.
                    autoStopJobState.value?.cancel()
                    // The timer receives the same state objects, so a timeout and a manual release
                    // act on one recorder and one path.
                    autoStopJobState.value = scope.launch {
                        stopRecordingAfterTimeout(
                            context = context,
                            materialPublicId = materialPublicId,
                            pattern = pattern,
                            isRecording = recordingState,
                            submitMessage = submitMessageState,
                            recordingFilePath = recordingPathState,
                            recorder = recorderState,
                            isTranscribing = transcribingState,
                            recognizedText = recognizedTextState,
                            hasRecorded = hasRecordedState
                        )
                    }
                } catch (_: Exception) {
                    // Clearing the path makes any later stop skip conversion, because
                    // transcription only runs for a non-blank path.
                    recordingPathState.value = null
                    try {
                        recorderState.value?.release()
                    } catch (_: Exception) {
                    } finally {
                        // Nulling in finally keeps the state from holding a released recorder even
                        // when release throws.
                        recorderState.value = null
                    }
                    recordingState.value = false
                    submitMessageState.value = "录音启动失败，请重试"
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Cancel is handled like a lift, so a gesture taken over by a parent still ends
                // the take.
                fingerDownState.value = false
                pendingStartState.value = false
                // Example: a press that first triggered the permission request has startedByHold
                // false, so shouldSubmit is false and nothing is submitted on release.
                val startedByHold = startedByHoldState.value
                val shouldSubmit = startedByHold && recordingState.value
                // The flag is reset before stopping, so a second up or cancel for the same gesture
                // cannot submit again.
                startedByHoldState.value = false
                if (shouldSubmit) {
                    stopSentenceVoiceRecording(context, materialPublicId, scope, pattern, recordingState, transcribingState, recordingPathState, recorderState, submitMessageState, autoStopJobState, recognizedTextState, hasRecordedState)
                }
                return true
            }
            else -> return false
        }
    }
}

/** Release of a hold-started recording: stops the recorder, converts the take to WAV and transcribes it. */
internal fun stopSentenceVoiceRecording(
    context: Context,
    materialPublicId: String,
    scope: CoroutineScope,
    pattern: CoreAnalysisResponse.Pattern,
    recordingState: MutableState<Boolean>,
    transcribingState: MutableState<Boolean>,
    recordingPathState: MutableState<String?>,
    recorderState: MutableState<MediaRecorder?>,
    submitMessageState: MutableState<String?>,
    autoStopJobState: MutableState<Job?>,
    recognizedTextState: MutableState<String>,
    hasRecordedState: MutableState<Boolean>,
) {
                // Stopping the timer first prevents it from stopping the same recorder a second
                // time.
                autoStopJobState.value?.cancel()
                val outPath = recordingPathState.value
                try {
                    // MediaRecorder.stop throws when too little audio was captured. The exception
                    // is swallowed so release and the state reset still run.
                    recorderState.value?.stop()
                } catch (_: Exception) {
                }
                try {
                    recorderState.value?.release()
                } catch (_: Exception) {
                } finally {
                    recorderState.value = null
                }
                recordingState.value = false
                // A blank path means recording never started, so nothing is converted or
                // transcribed.
                if (!outPath.isNullOrBlank()) {
                    scope.launch {
                        // While this flag is true the touch handler ignores input, until the
                        // finally block clears it.
                        transcribingState.value = true
                        submitMessageState.value = null
                        // The WAV gets its own timestamped name in the cache root, separate from
                        // the m4a take.
                        val wav = File(context.cacheDir, "sp_${materialPublicId}_${System.currentTimeMillis()}.wav")
                        try {
                            // Conversion runs on the IO dispatcher, and its boolean result decides
                            // between transcription and an error message.
                            val converted = withContext(Dispatchers.IO) {
                                MediaProcessHelper.processToWav(outPath, wav.absolutePath)
                            }
                            if (converted) {
                                transcribeOnServer(
                                    wavFile = wav,
                                    materialPublicId = materialPublicId,
                                    patternId = pattern.id,
                                    scene = "sentence_main"
                                ).onSuccess { list ->
                                    val merged = list.joinToString(" ") { it.first.trim() }
                                    // Recognized segments are trimmed and joined with single
                                    // spaces, then passed to takeMaxTextUnits with 50 as the
                                    // limit.
                                    val normalizedText = takeMaxTextUnits(merged, 50)
                                    recognizedTextState.value = normalizedText
                                    // hasRecorded is true only when non-blank text came back.
                                    // Blank text leaves it false and sets a prompt to try again.
                                    hasRecordedState.value = recognizedTextState.value.isNotBlank()
                                    if (!hasRecordedState.value) {
                                        submitMessageState.value = "没有识别到有效内容，可以再说一次"
                                    }
                                }.onFailure { e ->
                                    submitMessageState.value = e.message ?: "语音识别失败，请稍后重试"
                                }
                            } else {
                                submitMessageState.value = "音频处理失败，请重试"
                            }
                        } finally {
                            // Runs after success, failure or cancellation. It clears the flag and
                            // deletes the temporary WAV, ignoring any delete error.
                            transcribingState.value = false
                            runCatching { wav.delete() }
                        }
                    }
                }
}
