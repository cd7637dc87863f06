/*
 * Handles a failed result by logging, toasting the exception message or a fixed fallback, and
 * sending it to Sentry. A successful result returns null with no side effects.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.norvotia.followread.ui.common.toastCenter
import io.sentry.Sentry
import io.sentry.protocol.SentryId

internal fun reportRestoreFailure(importResult: Result<Unit>, context: Context): SentryId? =
    importResult.exceptionOrNull()?.let { e ->
        Log.e("BackupImport", "ui restore failure", e)
        toastCenter(context, e.message ?: "恢复失败", Toast.LENGTH_LONG)
        Sentry.captureException(e)
    }
