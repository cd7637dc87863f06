/*
 * Advances the coach step index by one, capped at the last index of segmentCoachStepKeys.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

/** 段落调整新手引导：下一步 coach（最多到 `segmentCoachStepKeys.lastIndex`）。 */
internal class IncreaseCoachStepAction(
    private val segmentCoachStepIndex: MutableState<Int>,
    private val segmentCoachStepKeys: MutableState<List<SegmentAdjustmentCoachStepKey>>,
) : () -> Unit {
    override fun invoke() {
        // With 3 keys the cap is 2, so index 2 stays 2; an empty key list gives a cap of -1.
        segmentCoachStepIndex.value =
            (segmentCoachStepIndex.value + 1).coerceAtMost(segmentCoachStepKeys.value.lastIndex)
    }
}
