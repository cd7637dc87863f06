/*
 * No-argument action that inverts the shared editing flag on each call, so repeated clicks
 * alternate between true and false.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class ToggleEditingAction(
    private val isEditingRecognizedText: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isEditingRecognizedText.value = !isEditingRecognizedText.value
    }
}
