/*
 * Runs a cancellable countdown, then positions the player, starts playback and starts a mono AAC
 * microphone recording into a timestamped file under the cache directory. Progress and results go
 * out only through the supplied state holders, and the countdown stops early once
 * isCountingDownState is cleared. If any setup step throws, the recorder is released, the path is
 * cleared and playback is paused.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.delay

/** Runs a 3-second countdown, then starts playback and microphone recording into the cache directory. */
internal suspend fun startDubbingRecording(
    context: Context,
    materialPublicId: String,
    segmentPaths: SnapshotStateList<String>,
    exoPlayer: ExoPlayer,
    isCountingDownState: MutableState<Boolean>,
    countdownSecondsState: MutableState<Int>,
    recordingFilePathState: MutableState<String?>,
    recordingStartTimeMsState: MutableState<Long>,
    diskPrefillSizeState: MutableState<Int?>,
    articleRecordingPathState: MutableState<String?>,
    uiState: State<DubbingUiState>,
    recordingStartPositionMsState: MutableState<Long>,
    recorderState: MutableState<MediaRecorder?>,
    isRecordingState: MutableState<Boolean>
) {
    // The flag is checked before each one-second tick, so a cancel takes effect within about a
    // second.
    for (i in 3 downTo 1) {
        if (!isCountingDownState.value) break
        countdownSecondsState.value = i
        delay(1000)
    }
    // A false flag here means the countdown was cancelled, not finished, so nothing is recorded.
    if (!isCountingDownState.value) {
        countdownSecondsState.value = 0
        return
    }
    countdownSecondsState.value = 0
    isCountingDownState.value = false
    val recordingsDir = File(context.cacheDir, "dubbing").apply { mkdirs() }
    val outputFile = File(recordingsDir, "rec_article_${materialPublicId}_${System.currentTimeMillis()}.m4a")
    recordingFilePathState.value = outputFile.absolutePath
    recordingStartTimeMsState.value = System.currentTimeMillis()
    try {
        val hadDiskPrefill = diskPrefillSizeState.value != null
        // Resume only when the disk prefill exists, no segments were added since, there is no
        // article recording and a persisted duration is positive.
        val isFullDiskPrefill = hadDiskPrefill && segmentPaths.size == diskPrefillSizeState.value && articleRecordingPathState.value == null && uiState.value.persistedDubbingDurationMs > 0L
        val videoDurationMs = exoPlayer.duration
        if (isFullDiskPrefill) {
            // Example: a 60000 ms video gives maxSeek 59700, so a persisted 65000 is clamped to
            // 59700; with an unknown duration there is no upper bound.
            val maxSeek = if (videoDurationMs != C.TIME_UNSET && videoDurationMs > 0) (videoDurationMs - 300).coerceAtLeast(0L) else Long.MAX_VALUE
            val seekTarget = uiState.value.persistedDubbingDurationMs.coerceIn(0L, maxSeek)
            exoPlayer.seekTo(seekTarget)
        } else if (exoPlayer.playbackState == Player.STATE_ENDED) {
            exoPlayer.seekTo(0)
        } else if (videoDurationMs != C.TIME_UNSET && videoDurationMs > 0 && exoPlayer.currentPosition >= videoDurationMs - 100) {
            exoPlayer.seekTo(0)
        }
        recordingStartPositionMsState.value = exoPlayer.currentPosition
        exoPlayer.play()
        MediaRecorder(context).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44100)
            setAudioEncodingBitRate(128_000)
            setAudioChannels(1)
            setOutputFile(outputFile.absolutePath)
            // Stored before prepare so the catch block can release a recorder whose prepare or
            // start fails.
            recorderState.value = this
            prepare()
            start()
        }
        isRecordingState.value = true
        articleRecordingPathState.value = null
    } catch (e: Exception) {
        recorderState.value?.release()
        recorderState.value = null
        isRecordingState.value = false
        recordingFilePathState.value = null
        exoPlayer.pause()
    }
}
