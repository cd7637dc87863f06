package com.norvotia.followread.ui.auth

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.norvotia.carrierauth.stub.CarrierSignIn
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.common.toastCenter
import kotlinx.coroutines.launch

/**
 * Carrier one-click login, started by LoginScreen for a result (a translucent page over it). Gets
 * the carrier's token for this SIM, logs in with it and finishes with RESULT_OK; on failure it
 * shows the error and finishes with RESULT_CANCELED (the message also in [EXTRA_ERROR]).
 */
class OneClickLoginActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!intent.getBooleanExtra(EXTRA_AGREED_TO_TERMS, false)) {
            fail("请先阅读并同意《用户协议》和《隐私政策》")
            return
        }
        val inviteCode = intent.getStringExtra(EXTRA_INVITE_CODE)
        CarrierSignIn.requestToken(object : CarrierSignIn.Callback {
            override fun onSuccess(token: CarrierSignIn.Token) {
                login(token, inviteCode)
            }

            override fun onFailure(code: Int, message: String) {
                fail(message)
            }
        })
    }

    private fun login(token: CarrierSignIn.Token, inviteCode: String?) {
        lifecycleScope.launch {
            AuthRepository(tokenStore = TokenStore(applicationContext))
                .loginPhoneOneClick(token.maskToken, token.operator, inviteCode)
                .onSuccess {
                    setResult(RESULT_OK)
                    finish()
                }
                .onFailure { e -> fail(e.message ?: "一键登录失败") }
        }
    }

    private fun fail(message: String) {
        toastCenter(message)
        setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR, message))
        finish()
    }

    companion object {
        const val EXTRA_AGREED_TO_TERMS = "extra_agreed_to_terms"
        const val EXTRA_INVITE_CODE = "extra_invite_code"
        const val EXTRA_ERROR = "extra_error"
    }
}
