/*
 * Shows a snackbar asking for the SMS verification code; show suspends until the snackbar is
 * dismissed.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState

internal class CodeMissingWarning(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun show() {
        snackbarHostState.showSnackbar("请填写短信验证码")
    }
}
