/*
 * Toggles follow-along recording. While a recording runs, a call stops and releases the
 * MediaRecorder and measures the take by wall clock. It then advances the next-start position past
 * the take, keeps and saves the take when it has a path and a positive length, and relaunches TV
 * playback monitoring. Otherwise it cancels any job in dubbingCountdownJobState and runs
 * startFollowAlongRecording in a new job stored there. Both paths first cancel the job in
 * dubbingPlayJobState.
 */
package com.norvotia.followread.ui.cast

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norvotia.followread.ui.player.DubbingViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FollowAlongToggleAction(
    private val boxScope: BoxScope,
    private val dubbingRecordingPaths: SnapshotStateList<String>,
    private val dubbingRecordingDurationsMs: SnapshotStateList<Long>,
    private val dubbingViewModel: DubbingViewModel?,
    private val scope: CoroutineScope,
    private val dubbingPlayJobState: MutableState<Job?>,
    private val isFollowAlongRecordingState: MutableState<Boolean>,
    private val dubbingRecordingFilePathState: MutableState<String?>,
    private val followAlongRecorderState: MutableState<MediaRecorder?>,
    private val dubbingRecordingStartTimeMsState: MutableState<Long?>,
    private val dubbingRecordingDurationMsState: MutableState<Long>,
    private val dubbingRecordingStartPositionMsState: MutableState<Long?>,
    private val dubbingNextStartPositionMsState: MutableState<Long?>,
    private val tvCastSession: TvCastSession,
    private val lastTvIsPlayingState: MutableState<Boolean?>,
    private val totalMsInit: Long,
    private val tvRemotePositionAnchorMsState: MutableState<Long>,
    private val tvRemotePositionAnchorAtElapsedState: MutableState<Long>,
    private val dubbingCountdownJobState: MutableState<Job?>,
    private val context: android.content.Context,
    private val materialPublicId: String,
    private val castStatusState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // toggle：录音中再点一次 = 结束跟读
        dubbingPlayJobState.value?.cancel()
        if (isFollowAlongRecordingState.value) {
            // Taken before stop() and release() so their time is not counted in the take.
            val stopAt = System.currentTimeMillis()
            val filePath = dubbingRecordingFilePathState.value

            // 直接定位到录音器实例进行释放
            val recorder = followAlongRecorderState.value
            // A null recorder counts as stopped. A throwing stop(), which MediaRecorder does when
            // no valid data was recorded, marks the take as failed.
            val stopped = recorder?.runCatching { stop() }?.isSuccess ?: true
            // Release is attempted even after a failed stop, and its errors are ignored.
            recorder?.runCatching { release() }
            followAlongRecorderState.value = null
            isFollowAlongRecordingState.value = false
            // Wall-clock length of the take. A failed stop or a missing start time gives 0, and a
            // backwards clock is clamped to 0.
            dubbingRecordingDurationMsState.value =
                if (!stopped) 0L
                else ((stopAt - (dubbingRecordingStartTimeMsState.value ?: stopAt)).coerceAtLeast(0L))

            val start = dubbingRecordingStartPositionMsState.value?.coerceAtLeast(0L) ?: 0L
            // The next take begins where this one ends: start 5000 and duration 3200 give 8200. A
            // failed stop gives duration 0, so the next take reuses the same start.
            dubbingNextStartPositionMsState.value =
                (start + dubbingRecordingDurationMsState.value).coerceAtLeast(start)
            dubbingRecordingStartTimeMsState.value = null

            // Paths and durations are appended together so their indices stay paired.
            if (!filePath.isNullOrBlank() && dubbingRecordingDurationMsState.value > 0L) {
                dubbingRecordingPaths.add(filePath)
                dubbingRecordingDurationsMs.add(dubbingRecordingDurationMsState.value)

                // The saved duration is truncated to whole seconds, so 3200 ms becomes 3.
                dubbingViewModel?.saveUserRecording(
                    segmentIndex = -1,
                    filePath = filePath,
                    durationSec = (dubbingRecordingDurationMsState.value / 1000).toInt()
                )
                // The full list of kept takes is passed as a copy made by toList.
                dubbingViewModel?.persistDubbingAfterPlayback(dubbingRecordingPaths.toList())
            }

            // This monitoring job is not stored, so later toggles do not cancel it.
            scope.launch {
                monitorTvPlayback(
                    session = tvCastSession,
                    lastTvIsPlayingState = lastTvIsPlayingState,
                    totalMs = totalMsInit,
                    anchorMsState = tvRemotePositionAnchorMsState,
                    anchorAtElapsedRealtimeState = tvRemotePositionAnchorAtElapsedState,
                )
            }
        } else {
            dubbingCountdownJobState.value?.cancel()
            // Stored so a repeated tap can cancel a recording start still in progress before
            // launching another.
            dubbingCountdownJobState.value = scope.launch {
                startFollowAlongRecording(
                    context = context,
                    materialPublicId = materialPublicId,
                    dubbingNextStartPositionMsState = dubbingNextStartPositionMsState,
                    tvRemotePositionAnchorMsState = tvRemotePositionAnchorMsState,
                    dubbingRecordingFilePathState = dubbingRecordingFilePathState,
                    dubbingRecordingStartPositionMsState = dubbingRecordingStartPositionMsState,
                    dubbingRecordingDurationMsState = dubbingRecordingDurationMsState,
                    dubbingRecordingStartTimeMsState = dubbingRecordingStartTimeMsState,
                    isFollowAlongRecordingState = isFollowAlongRecordingState,
                    castStatusState = castStatusState,
                    tvCastSession = tvCastSession,
                    lastTvIsPlayingState = lastTvIsPlayingState,
                    followAlongRecorderState = followAlongRecorderState
                )
            }
        }
    }
}
