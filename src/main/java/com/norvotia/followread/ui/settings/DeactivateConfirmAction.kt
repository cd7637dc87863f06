/*
 * Confirms account deactivation by hiding the confirmation dialog first and then calling the
 * supplied deactivation callback.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState

/** 停用账号 */
private class DeactivateConfirmAction(
    private val onDeactivateAccount: () -> Unit,
    private val showDeactivateConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeactivateConfirm.value = false
        onDeactivateAccount()
    }
}
