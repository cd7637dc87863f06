/*
 * Closes the payment sheet when invoked by setting the shared visibility flag it was given to
 * false.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.runtime.MutableState

class ClosePaymentSheetAction(
    private val showPaymentSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPaymentSheet.value = false
    }
}
