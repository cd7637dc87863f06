/*
 * Decides on drag release whether a row stays open or closes, based on its current horizontal
 * offset.
 */
package com.norvotia.followread.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RevealOrSnapAction(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val revealThresholdPx: Float,
    private val scope: CoroutineScope,
    private val maxRevealPx: Float,
) : () -> Unit {
    override fun invoke() {
        // Offsets are negative when swiping left. For example, with a threshold of 40, an offset
        // of -50 opens the row and an offset of -30 closes it. The value is read only at invoke
        // time.
        if (offsetX.value <= -revealThresholdPx) {
            scope.launch {
                offsetX.animateTo(-maxRevealPx, animationSpec = tween(durationMillis = 180))
            }
        } else {
            scope.launch {
                offsetX.animateTo(0f, animationSpec = tween(durationMillis = 180))
            }
        }
    }
}
