/*
 * Starts a mono AAC recording into a timestamped .m4a under the cache's sentence_practice folder,
 * publishes the recorder, path and recording flag through the caller's MutableState holders, and
 * launches stopRecordingAfterTimeout in the given scope. On any setup exception it releases
 * recorders, clears the path and recording flag, and sets a failure message.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.CoreAnalysisResponse
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun startSentenceRecording(
    context: Context,
    materialPublicId: String,
    scope: CoroutineScope,
    showRecordPermissionError: MutableState<Boolean>,
    submitMessage: MutableState<String?>,
    recordingFilePath: MutableState<String?>,
    recorderState: MutableState<MediaRecorder?>,
    isRecording: MutableState<Boolean>,
    recordAutoStopJob: MutableState<Job?>,
    pattern: CoreAnalysisResponse.Pattern?,
    isTranscribing: MutableState<Boolean>,
    recognizedText: MutableState<String>,
    hasRecorded: MutableState<Boolean>
) {
    // Earlier permission and submit errors are cleared so a fresh attempt starts without stale
    // messages.
    showRecordPermissionError.value = false
    submitMessage.value = null
    val recordingDir = File(context.cacheDir, "sentence_practice").apply { mkdirs() }
    val recordingFile = File(recordingDir, "rec_${materialPublicId}_${System.currentTimeMillis()}.m4a")
    // The path is published before recording starts and is reset to null if setup fails.
    recordingFilePath.value = recordingFile.absolutePath
    var recorder: MediaRecorder? = null
    try {
        recorder = MediaRecorder(context)
        // MediaRecorder requires this order: source, format, encoder and output file before
        // prepare, and prepare before start, otherwise it throws IllegalStateException.
        recorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(16000)
            setAudioEncodingBitRate(64000)
            setAudioChannels(1)
            setOutputFile(recordingFile.absolutePath)
            prepare()
            start()
        }
        recorderState.value = recorder
        isRecording.value = true
        // Any earlier auto-stop job is cancelled so only one timeout is pending for the current
        // recording.
        recordAutoStopJob.value?.cancel()
        recordAutoStopJob.value = scope.launch {
            stopRecordingAfterTimeout(context, materialPublicId, pattern, isRecording, submitMessage, recordingFilePath, recorderState, isTranscribing, recognizedText, hasRecorded)
        }
    } catch (e: Exception) {
        recordingFilePath.value = null
        // If the failure came before the recorder was stored in state, the local instance is
        // released here; the identity check stops the same object being released twice by the next
        // line.
        if (recorder !== recorderState.value) runCatching { recorder?.release() }
        runCatching { recorderState.value?.release() }
        recorderState.value = null
        isRecording.value = false
        submitMessage.value = "录音启动失败，请重试"
    }
}
