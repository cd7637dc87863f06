/*
 * Turns WeChat's asynchronous payment callback into a suspending call that yields an Int result.
 * requestPay checks the AppID and whether WeChat is installed. It parks a CompletableDeferred in
 * pendingPay and copies the prepay fields into a PayReq. It then sends the request and suspends
 * until onWxPayResult completes the deferred. A newer payment fails any earlier one still waiting.
 */
package com.norvotia.followread.ui.auth

import android.content.Context
import com.norvotia.followread.BuildConfig
import com.norvotia.followread.api.WechatAppPrepayDto
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CompletableDeferred

object WeChatPayManager {
    @Volatile
    private var pendingPay: CompletableDeferred<Result<Int>>? = null

    val isConfigured: Boolean get() = BuildConfig.WECHAT_APP_ID.isNotBlank()

    fun createApi(context: Context): IWXAPI {
        val api = WXAPIFactory.createWXAPI(context.applicationContext, BuildConfig.WECHAT_APP_ID, true)
        api.registerApp(BuildConfig.WECHAT_APP_ID)
        return api
    }

    suspend fun requestPay(context: Context, prepay: WechatAppPrepayDto): Result<Int> {
        if (!isConfigured) {
            return Result.failure(IllegalStateException("未配置微信 AppID"))
        }
        val api = createApi(context)
        if (!api.isWXAppInstalled) {
            return Result.failure(IllegalStateException("未安装微信"))
        }
        val deferred = CompletableDeferred<Result<Int>>()
        // Fails the older waiter rather than leaving its coroutine suspended forever.
        pendingPay?.complete(Result.failure(IllegalStateException("上一次微信支付已取消")))
        pendingPay = deferred

        // Every PayReq field comes straight from the prepay DTO, with no local change or signing.
        val req = PayReq().apply {
            appId = prepay.appId
            partnerId = prepay.partnerId
            prepayId = prepay.prepayId
            packageValue = prepay.packageValue
            nonceStr = prepay.nonceStr
            timeStamp = prepay.timestamp
            sign = prepay.sign
        }
        val requested = api.sendReq(req)
        if (!requested) {
            // Reset before returning, so a stray callback finds nothing to complete.
            pendingPay = null
            return Result.failure(IllegalStateException("唤起微信支付失败"))
        }
        // Suspends until onWxPayResult, or a newer requestPay, completes this deferred.
        return deferred.await()
    }

    fun onWxPayResult(result: Result<Int>) {
        // A null pendingPay makes this a no-op, so a callback with no waiting payment is dropped.
        pendingPay?.complete(result)
        pendingPay = null
    }
}
