/*
 * Starts a dubbing recording during a cast session. It prepares a mono AAC MediaRecorder that
 * writes to a timestamped cache file, mutes the TV's main audio and triggers a 3-second TV
 * countdown, then seeks, resumes playback and starts recording. Recording state on the panel is
 * set before preparation and cleared on either recorder failure, while countdown or resume
 * failures do not stop the recording.
 */
package com.norvotia.followread.ui.cast

import android.media.MediaRecorder
import java.io.File
import kotlinx.coroutines.delay

internal suspend fun CastControlPanel.tvCastDubbingRecording() {
    val dir = File(context.cacheDir, "dubbing_cast")
    dir.mkdirs()
    val dubbingFile = File(dir, "dubbing_${materialPublicId}_${System.currentTimeMillis()}.m4a")

    // A pending next-segment start takes priority over the remote anchor, and a negative value
    // such as -200 becomes 0.
    val startPosMs: Long = dubbingNextStartPositionMs ?: tvRemotePositionAnchorMs
    val resumePosMs = startPosMs.coerceAtLeast(0L)

    dubbingRecordingFilePath = dubbingFile.absolutePath
    dubbingRecordingStartPositionMs = resumePosMs
    dubbingRecordingDurationMs = 0L

    // Holding the instance outside the apply block lets the catch release a recorder whose setter
    // or prepare call threw.
    var created: MediaRecorder? = null
    val recorder = try {
        @Suppress("DEPRECATION")
        MediaRecorder(context).also { created = it }.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44100)
            setAudioEncodingBitRate(128000)
            setAudioChannels(1)
            setOutputFile(dubbingFile.absolutePath)
            prepare()
        }
    } catch (e: Throwable) {
        runCatching { created?.release() }
        dubbingRecordingFilePath = null
        dubbingRecordingStartTimeMs = null
        dubbingRecordingDurationMs = 0L
        isFollowAlongRecording = false
        castStatus = "录音启动失败：${e.message}"
        return
    }

    // A failure here only updates the status message, and the flow still waits, resumes and
    // records.
    val countdownRes = runCatching {
        session.setMainAudioMuted(true)
        session.startTvCountdown(3)
    }
    if (countdownRes.isFailure) {
        castStatus = "TV 倒计时触发失败：${countdownRes.exceptionOrNull()?.message}"
    }

    // Wait for the TV countdown to finish before resuming playback and recording.
    delay(3_000)

    val resumeRes = runCatching {
        session.seek(resumePosMs)
        session.resume()
    }
    if (resumeRes.isSuccess) {
        lastTvIsPlaying = true
    }

    // followAlongRecorder is assigned only after start succeeds, so a failed start never leaves a
    // stored recorder.
    val startRes = runCatching {
        recorder.start()
        followAlongRecorder = recorder
    }
    if (startRes.isFailure) {
        runCatching { recorder.release() }
        dubbingRecordingFilePath = null
        dubbingRecordingStartTimeMs = null
        dubbingRecordingDurationMs = 0L
        isFollowAlongRecording = false
        castStatus = "录音启动失败：${startRes.exceptionOrNull()?.message}"
        return
    }

    // The start time is taken after the countdown wait and recorder start, so it lines up with the
    // resumed TV playback.
    dubbingRecordingStartTimeMs = System.currentTimeMillis()
    isFollowAlongRecording = true
}
