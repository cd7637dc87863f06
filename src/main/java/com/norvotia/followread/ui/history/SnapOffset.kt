/*
 * Moves the offset straight to the target with no animation. It must be called from a coroutine.
 */
package com.norvotia.followread.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    offsetX.snapTo(target)
}
