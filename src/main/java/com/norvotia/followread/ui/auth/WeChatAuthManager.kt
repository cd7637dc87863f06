/*
 * Turns WeChat's asynchronous login callback into a suspending call that yields the auth code as a
 * Result. requestAuthCode checks the AppID and whether WeChat is installed. It then parks a
 * CompletableDeferred in pendingAuth, sends a SendAuth request and suspends until onWxAuthResult
 * completes that deferred. Only one login waits at a time. createApi is also used by
 * WeChatShareManager.
 */
package com.norvotia.followread.ui.auth

import android.content.Context
import com.norvotia.followread.BuildConfig
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CompletableDeferred

object WeChatAuthManager {
    private const val WX_SCOPE = "snsapi_userinfo"
    private const val WX_STATE = "followread_login"

    /**
     * Volatile so a deferred set by the requesting coroutine is seen by whichever thread delivers
     * the callback.
     */
    @Volatile
    private var pendingAuth: CompletableDeferred<Result<String>>? = null

    val isConfigured: Boolean get() = BuildConfig.WECHAT_APP_ID.isNotBlank()

    fun createApi(context: Context): IWXAPI {
        val api = WXAPIFactory.createWXAPI(context.applicationContext, BuildConfig.WECHAT_APP_ID, true)
        api.registerApp(BuildConfig.WECHAT_APP_ID)
        return api
    }

    suspend fun requestAuthCode(context: Context): Result<String> {
        if (!isConfigured) {
            return Result.failure(IllegalStateException("未配置微信 AppID"))
        }
        val api = createApi(context)
        if (!api.isWXAppInstalled) {
            return Result.failure(IllegalStateException("未安装微信"))
        }
        val deferred = CompletableDeferred<Result<String>>()
        // Failing any earlier deferred resumes its still-waiting caller.
        pendingAuth?.complete(Result.failure(IllegalStateException("上一次微信登录已取消")))
        pendingAuth = deferred

        val req = SendAuth.Req().apply {
            scope = WX_SCOPE
            state = WX_STATE
        }
        val requested = api.sendReq(req)
        if (!requested) {
            // Cleared so a later callback cannot complete this abandoned deferred.
            pendingAuth = null
            return Result.failure(IllegalStateException("唤起微信失败"))
        }
        // Resumes only when onWxAuthResult, or a newer request, completes the deferred.
        return deferred.await()
    }

    fun onWxAuthResult(result: Result<String>) {
        // If no login is pending, pendingAuth is null and the result is dropped.
        pendingAuth?.complete(result)
        pendingAuth = null
    }
}
