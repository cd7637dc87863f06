/*
 * Stops dubbing by cancelling the countdown and playback jobs and shutting down any active
 * follow-along recorder. It also resets all recording state and clears the segment lists. The
 * local reset happens synchronously. The TV is then sent back to the start, paused and unmuted in
 * a separate coroutine, and lastTvIsPlaying is set false whether or not those calls succeed.
 */
package com.norvotia.followread.ui.cast

import android.media.MediaRecorder
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 停止配音：取消任务、停止跟读录音、清空配音录音，并让 TV 回到开头暂停、取消主音频静音。 */
internal class DubbingStopAction(
    private val thisBox: BoxScope,
    private val dubbingRecordingPaths: SnapshotStateList<String>,
    private val dubbingRecordingDurationsMs: SnapshotStateList<Long>,
    private val scope: CoroutineScope,
    private val dubbingCountdownJob: MutableState<Job?>,
    private val dubbingPlayJob: MutableState<Job?>,
    private val isFollowAlongRecording: MutableState<Boolean>,
    private val followAlongRecorder: MutableState<MediaRecorder?>,
    private val dubbingRecordingFilePath: MutableState<String?>,
    private val dubbingRecordingStartTimeMs: MutableState<Long?>,
    private val dubbingRecordingDurationMs: MutableState<Long>,
    private val dubbingRecordingStartPositionMs: MutableState<Long?>,
    private val dubbingNextStartPositionMs: MutableState<Long?>,
    private val tvCastSession: TvCastSession,
    private val lastTvIsPlaying: MutableState<Boolean?>
) : () -> Unit {
    override fun invoke() {
        dubbingCountdownJob.value?.cancel()
        // Cancelling the play job first keeps its delayed position updates from overwriting the
        // reset values below.
        dubbingPlayJob.value?.cancel()
        if (isFollowAlongRecording.value) {
            // Stop and release are wrapped separately, so a failing stop (MediaRecorder throws if
            // stopped in a bad state) still lets release run.
            runCatching { followAlongRecorder.value?.stop() }
            runCatching { followAlongRecorder.value?.release() }
            followAlongRecorder.value = null
            isFollowAlongRecording.value = false
        }
        dubbingRecordingFilePath.value = null
        dubbingRecordingStartTimeMs.value = null
        dubbingRecordingDurationMs.value = 0L
        // The position values are reset to 0, while the file path and start time become null.
        dubbingRecordingStartPositionMs.value = 0L
        dubbingNextStartPositionMs.value = 0L
        // With the lists empty, a later playback start returns at once.
        dubbingRecordingPaths.clear()
        dubbingRecordingDurationsMs.clear()
        scope.launch {
            // All three calls share one runCatching, so a failing seek skips the pause and the
            // unmute.
            runCatching {
                tvCastSession.seek(0L)
                tvCastSession.pause()
                tvCastSession.setMainAudioMuted(false)
            }
            lastTvIsPlaying.value = false
        }
    }
}
