/*
 * Shows a snackbar saying the two new-password entries do not match.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState

internal class MismatchWarning(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun show() {
        snackbarHostState.showSnackbar("两次输入的新密码不一致")
    }
}
