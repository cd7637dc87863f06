/*
 * Turns horizontal drag events into a swipe-to-reveal offset by adding each drag delta to the
 * shared Animatable and clamping the result. The shared Boolean state lets the confirm callback
 * fire once for each crossing of the threshold. The position is applied in a launched coroutine
 * because snapTo suspends.
 */
package com.norvotia.followread.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SwipeDragHandler(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val maxRevealPx: Float,
    private val revealThresholdPx: Float,
    private val onSwipeActionConfirmed: () -> Unit,
    private val scope: CoroutineScope,
    private val hasTriggeredActionFeedback: MutableState<Boolean>
) : Function2<PointerInputChange, Float, Unit> {

    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Marks the event as consumed, so other pointer handlers that check consumption skip it.
        change.consume()

        // For example, an offset of -50 with a drag of -80 and a maxRevealPx of 100 gives -130,
        // which is clamped to -100.
        val rawOffset = offsetX.value + dragAmount
        // Only leftward reveal is allowed, up to maxRevealPx
        val nextOffset = rawOffset.coerceIn(-maxRevealPx, 0f)

        // Fire the action once when crossing the threshold; re-arm when dragged back
        if (!hasTriggeredActionFeedback.value && nextOffset <= -revealThresholdPx) {
            hasTriggeredActionFeedback.value = true
            onSwipeActionConfirmed()
        } else if (hasTriggeredActionFeedback.value && nextOffset > -revealThresholdPx) {
            hasTriggeredActionFeedback.value = false
        }

        scope.launch {
            offsetX.snapTo(nextOffset)
        }
    }
}
