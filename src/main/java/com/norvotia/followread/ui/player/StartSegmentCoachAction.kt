/*
 * Starts the segment-adjustment coach: it hides the intro, sets the step index to 0, and records
 * in SegmentAdjustmentGuideStore that the coach marks were seen.
 */
package com.norvotia.followread.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norvotia.followread.data.SegmentAdjustmentGuideStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 段落调整新手引导：开始 → 关 intro + 写 step index 0 + 记录已看过引导。 */
internal class StartSegmentCoachAction(
    private val coroutineScope: CoroutineScope,
    private val showSegmentCoachIntro: MutableState<Boolean>,
    private val segmentCoachStepIndex: MutableState<Int>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        showSegmentCoachIntro.value = false
        segmentCoachStepIndex.value = 0
        // The store write runs in a launched coroutine, so the two state changes above take effect
        // without waiting for it.
        coroutineScope.launch { SegmentAdjustmentGuideStore.markCoachMarksSeen(context) }
    }
}
