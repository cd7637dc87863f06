/*
 * Closes a swiped row by animating its horizontal offset back to zero over 180 ms in the given
 * scope. Invoking it only launches the coroutine and returns before the animation ends.
 */
package com.norvotia.followread.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CloseOffsetAction(
    private val scope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { offsetX.animateTo(0f, animationSpec = tween(durationMillis = 180)) }
    }
}
