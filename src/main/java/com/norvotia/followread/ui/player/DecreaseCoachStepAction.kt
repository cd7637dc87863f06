/*
 * Steps the segment-adjustment coach back by one, clamping at 0 so that at step 0 the index stays
 * 0.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

/** 段落调整新手引导：上一步 coach（最少到 0）。 */
internal class DecreaseCoachStepAction(
    private val segmentCoachStepIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        segmentCoachStepIndex.value = (segmentCoachStepIndex.value - 1).coerceAtLeast(0)
    }
}
