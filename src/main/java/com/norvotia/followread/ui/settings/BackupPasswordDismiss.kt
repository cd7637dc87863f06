/*
 * Cancel action for the backup password dialog. It hides the dialog and empties both password
 * fields and the error, so the next opening starts blank. This is the same reset
 * BackupPasswordConfirm does on success, but without starting any export.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class BackupPasswordDismiss(
    private val showBackupPasswordDialogState: MutableState<Boolean>,
    private val backupPassword1State: MutableState<String>,
    private val backupPassword2State: MutableState<String>,
    private val backupPasswordErrorState: MutableState<String?>,
) : () -> Unit {
    private var showBackupPasswordDialog by showBackupPasswordDialogState
    private var backupPassword1 by backupPassword1State
    private var backupPassword2 by backupPassword2State
    private var backupPasswordError by backupPasswordErrorState

    override fun invoke() {
        showBackupPasswordDialog = false
        backupPassword1 = ""
        backupPassword2 = ""
        backupPasswordError = null
    }
}
