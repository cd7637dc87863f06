// STAND-IN for the carrier's one-click sign-in SDK (the app's code names no vendor). It is not
// that SDK: it holds only what OneClickLoginActivity and FollowReadApp call. The "SIM" it answers
// for is the phone number in the system property "followread.carrier.phone"; when that is unset or
// blank, this environment does not support one-click sign-in. No network, no tracking.
package com.norvotia.carrierauth.stub

import android.os.Handler
import android.os.Looper
import java.util.UUID

object CarrierSignIn {
    const val PHONE_PROPERTY = "followread.carrier.phone"
    const val CODE_ENV_UNSUPPORTED = 1001

    /** What the carrier hands back: an opaque token for the app's server, and the operator code. */
    class Token(val maskToken: String, val operator: String)

    interface Callback {
        fun onSuccess(token: Token)
        fun onFailure(code: Int, message: String)
    }

    /** Whether one-click sign-in can run here (a SIM with mobile data, as far as this stand-in knows). */
    fun isEnvSupported(): Boolean = simPhone() != null

    /** Asks the carrier for a sign-in token for this SIM; the callback runs on the main thread. */
    fun requestToken(callback: Callback) {
        val phone = simPhone()
        Handler(Looper.getMainLooper()).post {
            if (phone == null) {
                callback.onFailure(CODE_ENV_UNSUPPORTED, "当前网络环境不支持运营商一键登录")
            } else {
                callback.onSuccess(Token(maskToken = "standin-" + UUID.randomUUID(), operator = operatorOf(phone)))
            }
        }
    }

    private fun simPhone(): String? = System.getProperty(PHONE_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }

    private val unicomPrefixes = setOf("130", "131", "132", "145", "155", "156", "166", "175", "176", "185", "186", "196")
    private val telecomPrefixes = setOf("133", "149", "153", "173", "177", "180", "181", "189", "190", "191", "193", "199")

    /** CM = China Mobile, CU = China Unicom, CT = China Telecom, by number prefix. */
    private fun operatorOf(phone: String): String = when (phone.take(3)) {
        in unicomPrefixes -> "CU"
        in telecomPrefixes -> "CT"
        else -> "CM"
    }
}
