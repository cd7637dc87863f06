/*
 * Player listener that mirrors playing state and, when playback ends during a recording, stops and
 * frees the recorder, keeps the finished segment and marks the session finished. All fields are
 * shared Compose state, so the UI sees each change.
 */
package com.norvotia.followread.ui.player

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.Player

internal class RecordingPlayerListener(
    private val isPlayingVideoState: MutableState<Boolean>,
    private val isRecordingState: MutableState<Boolean>,
    private val recorderState: MutableState<MediaRecorder?>,
    private val recordingFilePathState: MutableState<String?>,
    private val segmentPaths: SnapshotStateList<String>,
    private val articleRecordingPathState: MutableState<String?>,
    private val isSessionFinishedState: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingVideoState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED) {
            return
        }
        if (!isRecordingState.value) {
            return
        }
        // stopped stays false if stop throws, so the file path is kept only when stop succeeded.
        var stopped = false
        try {
            recorderState.value?.stop()
            stopped = true
        } catch (_: Exception) {
            // 静默处理录音停止异常
        } finally {
            // Release and clear run even when stop fails, leaving no recorder behind.
            recorderState.value?.release()
            recorderState.value = null
        }
        isRecordingState.value = false
        if (stopped) {
            recordingFilePathState.value?.let { segmentPaths.add(it) }
            articleRecordingPathState.value = recordingFilePathState.value
        }
        // The session is marked finished whether or not stop succeeded.
        isSessionFinishedState.value = true
    }
}
