/*
 * Ends a restore on the UI side. It logs success and elapsed milliseconds, clears the in-progress
 * flag and the pending Uri, and on success shows a toast and schedules the activity to be
 * recreated.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norvotia.followread.ui.common.toastCenter

internal fun finishRestoreImport(
    importResult: Result<Unit>?,
    start: Long,
    context: Context,
    handler: Handler,
    importInProgress: MutableState<Boolean>,
    restorePendingUri: MutableState<Uri?>
) {
    Log.i("BackupImport", "ui restore end success=${importResult?.isSuccess == true} elapsedMs=${System.currentTimeMillis() - start}")
    importInProgress.value = false
    restorePendingUri.value = null
    // A null result, as left by a timeout, counts as unsuccessful and gets no toast here; failures
    // and timeouts are toasted elsewhere.
    if (importResult?.isSuccess == true) {
        toastCenter(context, "恢复成功，正在重启界面…", Toast.LENGTH_LONG)
        val activity = context.findComponentActivity()
        if (activity != null) {
            handler.postDelayed({ activity.recreate() }, 900L)
        } else {
            toastCenter(context, "请手动重新打开应用", Toast.LENGTH_LONG)
        }
    }
}
