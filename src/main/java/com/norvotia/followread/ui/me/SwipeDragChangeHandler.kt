/*
 * Handles each horizontal drag step of a swipe-to-reveal row by moving offsetX by the drag amount.
 * The offset is clamped between -maxRevealPx and zero, so the row only slides left. Crossing
 * revealThresholdPx calls onSwipeActionConfirmed, and the shared hasTriggeredActionFeedback flag
 * tracks whether it has already fired.
 */
package com.norvotia.followread.ui.me

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SwipeDragChangeHandler(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val maxRevealPx: Float,
    private val revealThresholdPx: Float,
    private val onSwipeActionConfirmed: () -> Unit,
    private val scope: CoroutineScope,
    private val hasTriggeredActionFeedback: MutableState<Boolean>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        // Example: with offset -30, a drag of -50 and maxRevealPx 60, the sum -80 is clamped to
        // -60; a rightward drag past zero stays at 0.
        val next = (offsetX.value + dragAmount).coerceIn(-maxRevealPx, 0f)
        // Fire the confirmation once when crossing the threshold; re-arm when dragged back.
        if (!hasTriggeredActionFeedback.value && next <= -revealThresholdPx) {
            hasTriggeredActionFeedback.value = true
            onSwipeActionConfirmed()
        } else if (hasTriggeredActionFeedback.value && next > -revealThresholdPx) {
            hasTriggeredActionFeedback.value = false
        }
        // snapTo suspends, so it runs in a launched coroutine. The threshold check above uses next
        // rather than waiting for offsetX to update.
        scope.launch { offsetX.snapTo(next) }
    }
}
