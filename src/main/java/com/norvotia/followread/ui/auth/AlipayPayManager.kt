package com.norvotia.followread.ui.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Alipay app payment: hands the backend-signed order string to the Alipay SDK's pay task. */
object AlipayPayManager {

    /** The Activity behind [context]; the pay task shows its sheet over it. */
    fun requireActivity(context: Context): Activity {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        throw IllegalStateException("无法打开支付宝，请重试")
    }

    /**
     * Runs the pay task off the main thread (it blocks until the user leaves the payment).
     * resultStatus "9000" is a finished payment; the server still confirms it.
     */
    suspend fun requestPay(activity: Activity, orderString: String): Result<Map<String, String>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val result = PayTask(activity).payV2(orderString, true)
                when (result["resultStatus"]) {
                    "9000" -> result
                    "6001" -> throw IllegalStateException("已取消支付")
                    else -> throw IllegalStateException(result["memo"]?.takeIf { it.isNotBlank() } ?: "支付宝支付失败")
                }
            }
        }
}
