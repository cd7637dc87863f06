/*
 * Each invocation toggles voice-question recording. When idle, it checks microphone permission,
 * starts a mono AAC MediaRecorder writing to a cache file, and schedules stopAndTranscribeQa as
 * the auto-stop job. When recording, it cancels that job, stops and releases the recorder, and
 * launches submitQaQuestion with the recorded path. The recorder, flags, path and messages all
 * live in MutableState holders shared with stopAndTranscribeQa, and both stop paths clear
 * qaRecorder and isQaRecording the same way. Invocations are ignored while a transcription is
 * running.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.norvotia.followread.api.models.CoreAnalysisResponse
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class QaRecordToggleAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val materialPublicId: String,
    private val isQaTranscribing: MutableState<Boolean>,
    private val isQaRecording: MutableState<Boolean>,
    private val qaRecordingFilePath: MutableState<String?>,
    private val qaRecordAutoStopJob: MutableState<Job?>,
    private val qaRecorder: MutableState<MediaRecorder?>,
    private val pattern: CoreAnalysisResponse.Pattern,
    private val qaSubmitMessage: MutableState<String?>,
    private val submitMessage: MutableState<String?>,
    private val qaInput: MutableState<String>,
    private val pendingQaRecordingAfterPermission: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isQaTranscribing.value) return  // 转写中不处理
        if (isQaRecording.value) {
            // 停止录制
            val path = qaRecordingFilePath.value
            // Cancelling the pending auto-stop job here means the user's stop and the 15-second
            // timer never both stop and submit the same recording.
            qaRecordAutoStopJob.value?.cancel()
            // stop() can throw, for example when it is called right after start, so the failure is
            // swallowed and release and the state reset still run.
            try { qaRecorder.value?.stop() } catch (e: Exception) {
            }
            try { qaRecorder.value?.release() } catch (e: Exception) {
            } finally {
                // Cleared in finally even if release throws, so a later toggle never reuses a
                // released recorder.
                qaRecorder.value = null
            }
            isQaRecording.value = false
            // Without a recorded path, recording simply ends and nothing is submitted.
            if (!path.isNullOrBlank()) {
                scope.launch {
                    submitQaQuestion(
                        context = context,
                        materialPublicId = materialPublicId,
                        pattern = pattern,
                        isQaTranscribing = isQaTranscribing,
                        qaSubmitMessage = qaSubmitMessage,
                        path = path,
                        submitMessage = submitMessage,
                        qaInput = qaInput
                    )
                }
            }
        } else {
            // 开始录制
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Only the intent is recorded here; this call returns without creating a recorder
                // and leaves the permission result to the launcher's callback.
                pendingQaRecordingAfterPermission.value = true
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                return
            }
            val dir = File(context.cacheDir, "sentence_practice_qa").apply { mkdirs() }
            // The millisecond timestamp keeps successive recordings for the same material from
            // sharing a file name.
            val file = File(dir, "qa_${materialPublicId}_${System.currentTimeMillis()}.m4a")
            // The path is published before recording starts because both stop paths read it from
            // this state; the catch below sets it back to null.
            qaRecordingFilePath.value = file.absolutePath
            try {
                // Stored before prepare, so the catch below can release it if starting fails.
                MediaRecorder(context).also { qaRecorder.value = it }.apply {
                    // MediaRecorder needs this order: source, then output format, then encoder
                    // settings and file, then prepare before start.
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    // 16 kHz, 64 kbps, single-channel audio.
                    setAudioSamplingRate(16_000)
                    setAudioEncodingBitRate(64_000)
                    setAudioChannels(1)
                    setOutputFile(file.absolutePath)
                    prepare()
                    start()
                }
                // Set only after start() returns, so a failed start never leaves the UI showing an
                // active recording.
                isQaRecording.value = true
                qaSubmitMessage.value = "正在录制你的问题…"
                // 自动停止定时器
                qaRecordAutoStopJob.value?.cancel()
                // This job waits 15 seconds and then stops and transcribes the recording itself if
                // the user has not already stopped it.
                qaRecordAutoStopJob.value = scope.launch {
                    stopAndTranscribeQa(
                        context = context,
                        materialPublicId = materialPublicId,
                        pattern = pattern,
                        isQaRecording = isQaRecording,
                        qaRecordingFilePath = qaRecordingFilePath,
                        qaRecorder = qaRecorder,
                        isQaTranscribing = isQaTranscribing,
                        qaSubmitMessage = qaSubmitMessage,
                        submitMessage = submitMessage,
                        qaInput = qaInput
                    )
                }
            } catch (e: Exception) {
                // Any failure in creating, preparing or starting the recorder rolls back the path,
                // the recorder and the recording flag.
                qaRecordingFilePath.value = null
                try { qaRecorder.value?.release() } catch (e: Exception) {
                } finally {
                    qaRecorder.value = null
                }
                isQaRecording.value = false
                submitMessage.value = "语音提问录音启动失败，请重试"
            }
        }
    }
}
