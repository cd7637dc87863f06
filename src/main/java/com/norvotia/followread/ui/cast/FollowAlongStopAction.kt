/*
 * Stops follow-along recording and the TV cast session as one no-argument action, launched as a
 * coroutine in the given scope. All the state it resets arrives as MutableState, so every
 * composable reading those values sees the disconnect.
 */
package com.norvotia.followread.ui.cast

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FollowAlongStopAction(
    private val scope: CoroutineScope,
    private val dubbingCountdownJob: MutableState<Job?>,
    private val dubbingPlayJob: MutableState<Job?>,
    private val followAlongRecorder: MutableState<MediaRecorder?>,
    private val isFollowAlongRecording: MutableState<Boolean>,
    private val tvCastSession: TvCastSession,
    private val tvCastingConnected: MutableState<Boolean>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val castSegmentIndex: MutableState<Int>,
    private val castStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Cancelling does nothing when a job is null or already finished. The job references
            // themselves stay stored.
            dubbingCountdownJob.value?.cancel()
            dubbingPlayJob.value?.cancel()
            // MediaRecorder.stop() throws if no valid data was recorded. In that case release() and
            // the reset below still run.
            runCatching { followAlongRecorder.value?.stop() }
            runCatching { followAlongRecorder.value?.release() }
            followAlongRecorder.value = null
            isFollowAlongRecording.value = false
            // If the session stop fails, the failure is swallowed, so the connected flag and the
            // cast fields below are still reset.
            runCatching { tvCastSession.stop() }
            tvCastingConnected.value = false
            lastTvIsPlaying.value = null
            castSegmentIndex.value = 0
            castStatus.value = "已断开 TV 投屏"
        }
    }
}
