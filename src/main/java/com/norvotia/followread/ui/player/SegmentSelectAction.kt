/*
 * Handles a manual segment pick: it sets a selection lock 800 ms into the future, cancels any
 * segment preview, then updates the view model's current index.
 */
package com.norvotia.followread.ui.player

import android.os.SystemClock

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Segment

/** 切换当前片段：写入 800ms 手动选择锁 + 清预览 + 同步 index。 */
internal class SegmentSelectAction(
    private val viewModel: SegmentAdjustmentViewModel,
    private val manualSelectionLockUntilMs: MutableState<Long>,
    private val previewSegment: MutableState<Segment?>,
    private val isPreviewPlaying: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // elapsedRealtime is monotonic since boot, so the lock deadline is unaffected by
        // wall-clock changes.
        manualSelectionLockUntilMs.value = SystemClock.elapsedRealtime() + 800L
        previewSegment.value = null
        isPreviewPlaying.value = false
        viewModel.setCurrentSegmentIndex(value, false)
    }
}
