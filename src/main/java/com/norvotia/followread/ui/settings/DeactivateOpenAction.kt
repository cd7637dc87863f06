/*
 * Opens the deactivation dialog with an empty confirmation field.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState

private class DeactivateOpenAction(
    private val deactivateConfirmInput: MutableState<String>,
    private val showDeactivateConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This is cleared before the dialog is shown, so text typed during an earlier opening does
        // not carry over.
        deactivateConfirmInput.value = ""
        showDeactivateConfirm.value = true
    }
}
