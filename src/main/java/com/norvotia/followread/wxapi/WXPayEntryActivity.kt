package com.norvotia.followread.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.norvotia.followread.ui.auth.WeChatPayManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat returns here after a payment. The result is handed to [WeChatPayManager.onWxPayResult]
 * (success carries the WeChat errCode 0); the page then closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // handleIntent returns false for an intent that did not come from WeChat.
        if (!WeChatPayManager.createApi(this).handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WeChatPayManager.onWxPayResult(
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> Result.success(resp.errCode)
                    BaseResp.ErrCode.ERR_USER_CANCEL -> Result.failure(IllegalStateException("已取消微信支付"))
                    else -> Result.failure(
                        IllegalStateException(resp.errStr?.takeIf { it.isNotBlank() } ?: "微信支付失败（${resp.errCode}）"),
                    )
                },
            )
        }
        finish()
    }
}
