/*
 * Shows a fixed snackbar message and suspends until that snackbar is dismissed.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAvatarUpdatedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("头像已更新")
}
