/*
 * Receives callbacks from the WeChat SDK. Both onCreate and onNewIntent go through handle, which
 * lets the SDK API parse the intent and call onReq or onResp. onResp turns an auth response into a
 * Result carrying either the code or a readable error, and each callback ends in finish.
 */
package com.norvotia.followread.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.norvotia.followread.ui.auth.WeChatAuthManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat returns here after a login (SendAuth) or a share. A login result is handed to
 * [WeChatAuthManager.onWxAuthResult]; the page then closes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent just handled.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // handleIntent returns false for an intent that did not come from WeChat.
        if (!WeChatAuthManager.createApi(this).handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            val code = resp.code
            WeChatAuthManager.onWxAuthResult(
                if (resp.errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrBlank()) {
                    Result.success(code)
                } else {
                    val message = when (resp.errCode) {
                        BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消微信登录"
                        BaseResp.ErrCode.ERR_AUTH_DENIED -> "微信授权被拒绝"
                        else -> resp.errStr?.takeIf { it.isNotBlank() } ?: "微信登录失败（${resp.errCode}）"
                    }
                    Result.failure(IllegalStateException(message))
                },
            )
        }
        finish()
    }
}
