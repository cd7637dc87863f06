/*
 * Confirm action for the backup password dialog. It checks the two entries, then either sets an
 * error message or clears the dialog state and starts exportToDownloadJukeBackup with the trimmed
 * password.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.norvotia.followread.data.local.AppDatabase
import kotlinx.coroutines.CoroutineScope

internal class BackupPasswordConfirm(
    private val backupPassword1State: MutableState<String>,
    private val backupPassword2State: MutableState<String>,
    private val backupPasswordErrorState: MutableState<String?>,
    private val showBackupPasswordDialogState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val backupInProgressState: MutableState<Boolean>,
    private val appDatabase: AppDatabase,
) : () -> Unit {
    private var backupPassword1 by backupPassword1State
    private var backupPassword2 by backupPassword2State
    private var backupPasswordError by backupPasswordErrorState
    private var showBackupPasswordDialog by showBackupPasswordDialogState

    override fun invoke() {
        // Both entries are trimmed first, so outer spaces never count toward the length or the
        // match. For example, "  abcde " trims to 5 characters and is rejected.
        val p = backupPassword1.trim()
        val r = backupPassword2.trim()
        // Length is tested before equality, so a short password shows the length error even when
        // the two entries also differ.
        when {
            p.length < 6 -> backupPasswordError = "密码至少 6 位"
            p != r -> backupPasswordError = "两次输入不一致"
            else -> {
                backupPassword1 = ""
                backupPassword2 = ""
                showBackupPasswordDialog = false
                backupPasswordError = null
                // The progress flag is passed along rather than set here, so tracking progress is
                // left to the export.
                scope.exportToDownloadJukeBackup(context, backupInProgressState, appDatabase, p)
            }
        }
    }
}
