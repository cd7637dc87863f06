/*
 * Runs reportRestoreFailure on the main dispatcher, without redispatch if already there, so the IO
 * restore coroutine can show its toast.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import io.sentry.protocol.SentryId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportRestoreFailureOnMain(importResult: Result<Unit>, context: Context): SentryId? =
    withContext(Dispatchers.Main.immediate) {
        reportRestoreFailure(importResult, context)
    }
