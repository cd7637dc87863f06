/*
 * Shows a short purchase-success snackbar, then calls the success callback once showSnackbar
 * resumes after the snackbar is dismissed or times out.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showPurchaseSuccess(
    snackbarHostState: SnackbarHostState,
    onPurchaseSuccess: () -> Unit
) {
    snackbarHostState.showSnackbar(
        message = "购买成功",
        duration = SnackbarDuration.Short
    )
    onPurchaseSuccess()
}
