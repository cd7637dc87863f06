/*
 * Stand-in for the Alipay app-payment SDK (com.alipay.sdk.app.PayTask), which no registry serves
 * and which is a billing service. Only the member AlipayPayManager calls is here. It never takes a
 * payment: every order string is answered with resultStatus "6001" (the user left the payment), so
 * orders stay unpaid unless a test marks them paid on the backend stand-in.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    /** Result map as the payment sheet reports it: resultStatus, result and memo. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
        require(orderInfo.isNotBlank()) { "orderInfo is empty" }
        return mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")
    }
}
