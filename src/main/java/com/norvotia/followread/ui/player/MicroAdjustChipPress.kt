/*
 * Marks a chip as pressed while the press lasts, and the finally block resets the flag even when
 * the gesture is cancelled rather than released.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private suspend inline fun PressGestureScope.awaitMicroAdjustRelease(
    isPressed: MutableState<Boolean>,
    offset: Offset,
) {
    isPressed.value = true
    try {
        awaitRelease()
    } finally {
        isPressed.value = false
    }
}
