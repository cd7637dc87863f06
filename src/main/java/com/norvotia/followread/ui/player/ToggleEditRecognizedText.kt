/*
 * A callback that flips the shared editing flag, switching between editing and viewing the
 * recognized text on each call.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class ToggleEditRecognizedText(
    private val isEditingRecognizedTextState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isEditingRecognizedTextState.value = !isEditingRecognizedTextState.value
    }
}
