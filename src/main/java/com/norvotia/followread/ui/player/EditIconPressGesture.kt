package com.norvotia.followread.ui.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Keeps the pressed state set while the edit icon is held down.
private class EditIconPressGesture(private val isPressed: MutableState<Boolean>) {

    suspend fun PressGestureScope.invoke(offset: Offset) {
        isPressed.value = true
        try {
            awaitRelease()
        } finally {
            isPressed.value = false
        }
    }
}
