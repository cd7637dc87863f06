/*
 * Closes the restore-password dialog and resets all four pieces of its state, so the next opening
 * starts clean.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState

/** 关闭恢复密码对话框并清空相关状态 */
private class RestoreDismissAction(
    private val showRestorePasswordDialog: MutableState<Boolean>,
    private val restorePendingUri: MutableState<android.net.Uri?>,
    private val restorePassword: MutableState<String>,
    private val restorePasswordError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        showRestorePasswordDialog.value = false
        // The pending Uri, the typed password and the error are cleared together so that none of
        // them carries into the next opening.
        restorePendingUri.value = null
        restorePassword.value = ""
        restorePasswordError.value = null
    }
}
