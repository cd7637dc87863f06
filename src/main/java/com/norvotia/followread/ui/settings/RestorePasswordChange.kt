/*
 * Stores the restore password as the user types it and clears any shown error.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState

private class RestorePasswordChange(
    private val restorePassword: MutableState<String>,
    private val restorePasswordError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        restorePassword.value = it
        // The error is cleared on every keystroke, so a stale message does not stay beside edited
        // input.
        restorePasswordError.value = null
    }
}
