/*
 * Turns drag deltas into one-step moves through a list of speed options, storing the total drag
 * until it reaches stepPx.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

private class SpeedWheelDragHandler(
    private val currentIdxState: MutableState<Int>,
    private val stepPx: Float,
    private val onSpeedChange: (String) -> Unit,
    private val options: List<Pair<String, String>>,
    private val accumulatedDrag: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(_change: PointerInputChange, dragAmount: Float) {
        accumulatedDrag.value = accumulatedDrag.value + dragAmount
        val idx = currentIdxState.value
        when {
            // Drag of at least stepPx moves toward index 0; with stepPx 40, a total of 50 and
            // index 2, index 1 is chosen and 10 remains.
            accumulatedDrag.value >= stepPx && idx > 0 -> {
                val nextIdx = (idx - 1).coerceAtLeast(0)
                currentIdxState.value = nextIdx
                onSpeedChange(options[nextIdx].first)
                // Removing one step rather than zeroing keeps the extra drag, so each event moves
                // at most one option and the rest carries over.
                accumulatedDrag.value = accumulatedDrag.value - stepPx
            }
            // Drag of at most -stepPx moves toward the last index; at either end neither branch
            // runs and drag keeps adding up.
            accumulatedDrag.value <= -stepPx && idx < options.lastIndex -> {
                val nextIdx = (idx + 1).coerceAtMost(options.lastIndex)
                currentIdxState.value = nextIdx
                onSpeedChange(options[nextIdx].first)
                accumulatedDrag.value = accumulatedDrag.value + stepPx
            }
        }
    }
}
