/*
 * Moves showRestoreTimeoutToast onto the main dispatcher so the IO restore coroutine can call it.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showRestoreTimeoutToastOnMain(context: Context) {
    withContext(Dispatchers.Main.immediate) {
        showRestoreTimeoutToast(context)
    }
}
