package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Cancels the homework timing job and clears it, as the practice screens' own stopHomeworkTiming does. */
internal fun stopHomeworkTiming(homeworkTimingJob: MutableState<Job?>) {
    homeworkTimingJob.value?.cancel()
    homeworkTimingJob.value = null
}
