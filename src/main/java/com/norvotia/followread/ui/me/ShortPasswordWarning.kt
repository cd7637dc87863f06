/*
 * Shows a snackbar saying the new password needs at least 6 characters.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState

internal class ShortPasswordWarning(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun show() {
        snackbarHostState.showSnackbar("新密码至少 6 位")
    }
}
