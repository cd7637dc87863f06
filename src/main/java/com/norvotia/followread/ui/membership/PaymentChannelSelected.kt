package com.norvotia.followread.ui.membership

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.ProductItem

class PaymentChannelSelected(
    private val viewModel: MembershipViewModel,
    private val context: Context,
    private val product: ProductItem,
    private val showPaymentSheet: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(payChannel: String) {
        // Hidden before buyProduct runs, so the sheet closes whatever the purchase result.
        showPaymentSheet.value = false
        // payChannel is passed through unchanged.
        viewModel.buyProduct(context, product, payChannel)
    }
}
