/*
 * Suspends while a snackbar asks the user to accept the membership agreement and privacy policy.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAgreementHint(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "请先阅读并同意 《会员服务协议》和 《隐私政策》"
    )
}
