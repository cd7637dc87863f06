/*
 * Cleans up when the practice screen leaves composition. It removes the process lifecycle observer
 * and stops homework timing. For the sentence recorder and for the QA recorder, it cancels the
 * auto-stop job and then releases the recorder.
 */
package com.norvotia.followread.ui.player

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Job

/**
 * 释放录音、定时任务与生命周期观察者。
 */
internal class SentencePracticeScreenDisposeEffect(
    private val observer: LifecycleEventObserver,
    private val homeworkTimingJob: MutableState<Job?>,
    private val recordAutoStopJob: MutableState<Job?>,
    private val recorder: MutableState<MediaRecorder?>,
    private val qaRecordAutoStopJob: MutableState<Job?>,
    private val qaRecorder: MutableState<MediaRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
        stopHomeworkTiming(homeworkTimingJob)
        // The auto-stop job is cancelled before the release, so a pending timeout cannot act on a
        // recorder released here.
        recordAutoStopJob.value?.cancel()
        try {
            recorder.value?.release()
        } catch (_: Exception) {
        } finally {
            // The reference is cleared in finally, so it is dropped even if release throws.
            recorder.value = null
        }
        qaRecordAutoStopJob.value?.cancel()
        try {
            qaRecorder.value?.release()
        } catch (_: Exception) {
        } finally {
            qaRecorder.value = null
        }
    }
}
