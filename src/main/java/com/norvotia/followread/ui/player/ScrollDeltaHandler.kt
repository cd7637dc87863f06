/*
 * Subtracts a scroll delta from a horizontal offset clamped between zero and the current maximum,
 * stores the result and returns the part consumed.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State

/** 滚动增量：更新横向偏移并返回实际消耗的距离 */
internal class ScrollDeltaHandler(
    private val maxScrollRef: State<Float>,
    private val scrollX: MutableFloatState,
) : (Float) -> Float {
    override fun invoke(delta: Float): Float {
        val max = maxScrollRef.value
        val newX = (scrollX.floatValue - delta).coerceIn(0f, max)
        // Example: offset 10 and delta 20 clamp to 0, so only 10 is consumed.
        val consumed = scrollX.floatValue - newX
        scrollX.floatValue = newX
        return consumed
    }
}
