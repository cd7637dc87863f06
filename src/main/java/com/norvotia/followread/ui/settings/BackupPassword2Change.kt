/*
 * Text-change handler for the second, repeat password field. It stores the typed text and clears
 * the shared error, so a mismatch message vanishes once the user edits.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class BackupPassword2Change(
    private val backupPassword2State: MutableState<String>,
    private val backupPasswordErrorState: MutableState<String?>,
) : (String) -> Unit {
    private var backupPassword2 by backupPassword2State
    private var backupPasswordError by backupPasswordErrorState

    override fun invoke(it: String) {
        backupPassword2 = it
        backupPasswordError = null
    }
}
