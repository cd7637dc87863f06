/*
 * Compose disposal result that tears down follow-along recording when its effect leaves. It
 * cancels the held one-shot job, then stops and releases the recorder held in shared state. It
 * then clears that state and marks recording off.
 */
package com.norvotia.followread.ui.cast

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class FollowAlongRecordingDisposable(
    private val scope: DisposableEffectScope,
    private val followAlongOneShotJob: MutableState<Job?>,
    private val followAlongRecorder: MutableState<MediaRecorder?>,
    private val isFollowAlongRecording: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        getFollowAlongOneShotJob(followAlongOneShotJob)?.cancel()
        // Stop and release each sit in their own try. A throwing stop, for example on a recorder
        // that never started, still lets release run and the state below be reset.
        try {
            getFollowAlongRecorder(followAlongRecorder)?.stop()
        } catch (_: Throwable) {}
        try {
            getFollowAlongRecorder(followAlongRecorder)?.release()
        } catch (_: Throwable) {}
        // Cleared only after both calls, since release reads the recorder from this same state.
        setFollowAlongRecorder(followAlongRecorder, null)
        setIsFollowAlongRecording(isFollowAlongRecording, false)
    }
}
