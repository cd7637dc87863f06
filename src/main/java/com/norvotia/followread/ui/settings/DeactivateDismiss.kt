/*
 * Dismisses the deactivation dialog by hiding it and doing nothing else.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState

private class DeactivateDismiss(
    private val showDeactivateConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeactivateConfirm.value = false
    }
}
