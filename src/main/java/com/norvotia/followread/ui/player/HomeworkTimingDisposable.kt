/*
 * Cleans up when the owning DisposableEffect leaves composition: it detaches the process lifecycle
 * observer, then stops homework timing through the shared job state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Job

internal class HomeworkTimingDisposable(
    private val observer: LifecycleEventObserver,
    private val homeworkTimingJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // Removal only has an effect if the observer was registered on this same process-wide
        // lifecycle.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
        stopHomeworkTiming(homeworkTimingJob)
    }
}
