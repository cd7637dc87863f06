/*
 * Runs the password import under a timeout and routes each outcome to UI feedback. A failed result
 * is reported, a timeout gets its own toast, and finishRestoreImport is always posted to the main
 * handler. importResult stays null on timeout or an escaping exception, which counts as
 * unsuccessful.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.Log
import androidx.compose.runtime.MutableState
import com.norvotia.followread.data.local.AppDatabase
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun runRestoreWithToasts(
    uri: Uri,
    mainHandler: Handler,
    context: Context,
    appDatabase: AppDatabase,
    password: String,
    importInProgress: MutableState<Boolean>,
    restorePendingUri: MutableState<Uri?>
) {
    val start = System.currentTimeMillis()
    Log.i("BackupImport", "ui restore start uri=$uri")
    var importResult: Result<Unit>? = null
    try {
        try {
            // 45 minutes
            importResult = withTimeout(2_700_000L) {
                importBackupWithPassword(context, appDatabase, uri, password)
            }
            importResult?.takeIf { it.isFailure }?.let {
                // NonCancellable lets the main-thread report complete even if the enclosing scope
                // is being cancelled.
                withContext(NonCancellable) {
                    reportRestoreFailureOnMain(it, context)
                }
            }
        } catch (t: TimeoutCancellationException) {
            Log.e("BackupImport", "ui restore timeout", t)
            withContext(NonCancellable) {
                showRestoreTimeoutToastOnMain(context)
            }
        }
    } finally {
        // Posted from finally, so the flag and Uri reset even on cancellation or an unexpected
        // exception.
        mainHandler.post {
            finishRestoreImport(importResult, start, context, mainHandler, importInProgress, restorePendingUri)
        }
    }
}
