/*
 * Suspends while the given host shows one fixed snackbar message until dismissed.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState

internal suspend fun showInvalidCropSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("裁剪文件无效")
}
