/*
 * Builds the confirm callback for the restore-password dialog. It reads the pending Uri and the
 * typed password from Compose state and validates the password. It then resets the dialog state,
 * sets the in-progress flag and launches runRestoreWithToasts on Dispatchers.IO; that call later
 * clears the flag and the Uri.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.norvotia.followread.data.local.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun restoreConfirmAction(
    scope: CoroutineScope,
    restorePendingUri: MutableState<Uri?>,
    showRestorePasswordDialog: MutableState<Boolean>,
    restorePassword: MutableState<String>,
    restorePasswordError: MutableState<String?>,
    importInProgress: MutableState<Boolean>,
    mainHandler: Handler,
    context: Context,
    appDatabase: AppDatabase
): () -> Unit {
    return lambda@{
        // With no pending Uri there is nothing to restore, so the dialog only closes.
        val uri = restorePendingUri.value ?: run {
            showRestorePasswordDialog.value = false
            return@lambda
        }
        val password = restorePassword.value.trim()
        // Length is checked after trimming, so " abc12 " (5 chars) is rejected and the dialog
        // stays open with the error.
        if (password.length < 6) {
            restorePasswordError.value = "密码至少 6 位"
        } else {
            showRestorePasswordDialog.value = false
            restorePassword.value = ""
            restorePasswordError.value = null
            importInProgress.value = true
            scope.launch(Dispatchers.IO) {
                runRestoreWithToasts(
                    uri = uri,
                    mainHandler = mainHandler,
                    context = context,
                    appDatabase = appDatabase,
                    password = password,
                    importInProgress = importInProgress,
                    restorePendingUri = restorePendingUri
                )
            }
        }
    }
}
