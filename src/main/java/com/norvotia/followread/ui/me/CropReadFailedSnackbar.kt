/*
 * Shows one fixed snackbar message through the given host, suspending until dismissed.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCropReadFailedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("读取裁剪结果失败")
}
