package com.norvotia.followread.ui.membership

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Lambda

internal class SelectFirstPaymentOption(
    private val selectedPayment: MutableIntState
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * Passes index 0 with the shared selectedPayment state to PaymentOptionsBottomSheet$lambda$15.
     */
    override fun invoke() {
        MembershipScreenKt.`PaymentOptionsBottomSheet$lambda$15`(this.selectedPayment, 0)
    }
}
