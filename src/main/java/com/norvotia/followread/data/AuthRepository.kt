/*
 * Wraps the account and login endpoints of ApiService in suspend calls that run on Dispatchers.IO
 * and return a Kotlin Result. A non-2xx status, a missing body or an envelope with isSuccess false
 * is turned into a failed Result with a message, not a thrown exception. Every token-issuing call
 * (WeChat, one-click phone, SMS, password and refresh) passes through handleAuthResponse. That
 * method stores both tokens in tokenStore, mirrors the access token into CurrentToken and binds
 * the user id to SentryUserBinding. logout and deactivateCurrentUser clear that state again; the
 * binding, profile and quota calls only unwrap the returned data.
 */
package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.ApiResponse
import com.norvotia.followread.api.BindPhoneBody
import com.norvotia.followread.api.PasswordLoginBody
import com.norvotia.followread.api.SetOrChangePasswordBody
import com.norvotia.followread.api.UpdateProfileBody
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.AuthResult
import com.norvotia.followread.api.models.ImportQuotaDetail
import com.norvotia.followread.api.models.User
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.monitor.SentryUserBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * api can be swapped in the constructor and defaults to NetworkModule.apiService; tokenStore is
 * where login calls persist tokens and where logout and deactivation clear them.
 */
class AuthRepository(
    internal val api: ApiService = NetworkModule.apiService,
    private val tokenStore: TokenStore
) {

    // 微信授权登录
    suspend fun loginWechat(code: String, inviteCode: String? = null): Result<AuthResult> = withContext(Dispatchers.IO) {
        // runCatching turns both network exceptions and the error(...) calls below into
        // Result.failure, so callers only ever inspect the Result.
        runCatching {
            val payload = buildMap<String, String> {
                put("code", code)
                // An invite code that is not exactly ten digits is left out of the payload instead
                // of failing the login.
                appendInviteCode(inviteCode)
            }
            handleAuthResponse(api.loginWechat(payload))
        }
    }

    suspend fun loginPhoneOneClick(
        maskToken: String,
        operator: String,
        inviteCode: String? = null,
    ): Result<AuthResult> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = buildMap<String, String> {
                put("maskToken", maskToken)
                put("operator", operator)
                appendInviteCode(inviteCode)
            }
            handleAuthResponse(api.loginPhoneOneClick(payload))
        }
    }

    // 发送短信验证码
    suspend fun sendSmsCode(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.sendSmsCode(mapOf("phone" to phone))
            // Checks run in a fixed order: HTTP status, then a null body, then the envelope flag.
            // The server message is used when present, and the local fallback text otherwise.
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "发送失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess) error(body.message ?: "发送失败")
            Unit
        }
    }

    // 注册/登录（验证码登录）
    suspend fun loginSms(phone: String, code: String, inviteCode: String? = null): Result<AuthResult> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = buildMap<String, String> {
                put("phone", phone)
                put("verifyCode", code)
                appendInviteCode(inviteCode)
            }
            handleAuthResponse(api.loginSms(payload))
        }
    }

    /** 仅 10 位数字有效，否则不附带 inviteCode */
    private fun MutableMap<String, String>.appendInviteCode(raw: String?) {
        // Null becomes an empty string and is rejected by the length check; " 0123456789 " is
        // trimmed and sent as "0123456789".
        val t = raw?.trim().orEmpty()
        // The '0'..'9' range accepts only ASCII digits, so "01234abcde" or a 9-digit code returns
        // without adding inviteCode.
        if (t.length != 10 || !t.all { it in '0'..'9' }) return
        put("inviteCode", t)
    }

    // 账号密码注册/登录
    suspend fun loginPassword(phone: String, password: String): Result<AuthResult> = withContext(Dispatchers.IO) {
        runCatching {
            handleAuthResponse(api.loginPassword(PasswordLoginBody(phone = phone, password = password)))
        }
    }

    suspend fun sendPasswordSetupSms(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.sendPasswordSetupSms()
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "发送失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess) error(body.message ?: "发送失败")
            Unit
        }
    }

    suspend fun sendBindPhoneSms(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.sendBindPhoneSms(mapOf("phone" to phone))
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "发送失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess) error(body.message ?: "发送失败")
            Unit
        }
    }

    suspend fun bindPhone(phone: String, verifyCode: String): Result<User> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.bindPhone(BindPhoneBody(phone = phone, verifyCode = verifyCode))
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "绑定失败"))
            val body = res.body() ?: error("Empty response")
            // Requiring a non-null data field here lets the next line return body.data as a
            // non-null User.
            if (!body.isSuccess || body.data == null) error(body.message ?: "绑定失败")
            body.data
        }
    }

    suspend fun bindWechat(code: String): Result<User> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.bindWechat(mapOf("code" to code))
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "绑定失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess || body.data == null) error(body.message ?: "绑定失败")
            body.data
        }
    }

    /** 首次设置密码或修改密码 */
    suspend fun setOrChangePassword(
        newPassword: String,
        oldPassword: String?,
        smsVerifyCode: String?
    ): Result<User> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.setOrChangePassword(
                SetOrChangePasswordBody(
                    newPassword = newPassword,
                    oldPassword = oldPassword,
                    smsVerifyCode = smsVerifyCode
                )
            )
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "保存失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess || body.data == null) error(body.message ?: "保存失败")
            body.data
        }
    }

    // 获取当前用户信息
    suspend fun getCurrentUser(): Result<User> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.getCurrentUser()
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "获取用户失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess || body.data == null) error(body.message ?: "获取用户失败")
            // Of the calls that return a plain User, only this one updates the Sentry user
            // binding. The binding happens after validation, so a failed fetch leaves it
            // unchanged.
            SentryUserBinding.bind(body.data.id)
            body.data
        }
    }

    suspend fun getImportQuotaDetail(): Result<ImportQuotaDetail> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.getImportQuotaDetail()
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "加载失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess || body.data == null) error(body.message ?: "加载失败")
            body.data
        }
    }

    /** 修改昵称、头像 */
    suspend fun updateProfile(nickname: String, avatarUrl: String): Result<User> = withContext(Dispatchers.IO) {
        runCatching {
            // Surrounding whitespace is stripped from both fields before they are sent. An empty
            // string still goes through, because nothing here checks for blank values.
            val res = api.updateProfile(UpdateProfileBody(nickname = nickname.trim(), avatarUrl = avatarUrl.trim()))
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "保存失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess || body.data == null) error(body.message ?: "保存失败")
            body.data
        }
    }

    suspend fun uploadAvatar(file: File): Result<User> = withContext(Dispatchers.IO) {
        runCatching {
            val part = MultipartBody.Part.createFormData(
                "file",
                file.name,
                file.asRequestBody("image/*".toMediaTypeOrNull())
            )
            val res = api.uploadAvatar(part)
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "上传失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess || body.data == null) error(body.message ?: "上传失败")
            body.data
        }
    }

    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The logout response is not inspected, so any HTTP status moves on to clearing local
            // state. An exception from the call itself skips the clearing and gives a failed
            // Result.
            api.logout()
            tokenStore.clearTokens()
            SentryUserBinding.clear()
        }
    }

    /** 注销账号，成功后清除本地 Token */
    suspend fun deactivateCurrentUser(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.deactivateCurrentUser()
            if (!res.isSuccessful) error(buildApiErrorMessage(res, "注销失败"))
            val body = res.body() ?: error("Empty response")
            if (!body.isSuccess) error(body.message ?: "注销失败")
            // Local tokens, CurrentToken and the Sentry binding are cleared only after the server
            // confirms the deactivation; a failure keeps the session intact.
            tokenStore.clearTokens()
            CurrentToken.accessToken = null
            SentryUserBinding.clear()
            Unit
        }
    }

    /**
     * Reads only the first value emitted by the token flow and does not switch dispatcher. A null
     * or empty token gives false.
     */
    suspend fun hasToken(): Boolean =
        tokenStore.getAccessToken().first()?.isNotEmpty() == true

    // 使用 refreshToken 换取新的 accessToken / refreshToken
    suspend fun refreshToken(): Result<AuthResult> = withContext(Dispatchers.IO) {
        runCatching {
            // Without a stored refresh token the call fails before any request is made.
            val rt = tokenStore.getRefreshToken().first()
                ?: error("没有 refreshToken，请重新登录")
            // Avoids a doubled prefix: "abc" becomes "Bearer abc", while "Bearer abc" is sent as
            // is.
            val header = if (rt.startsWith("Bearer ")) rt else "Bearer $rt"
            handleAuthResponse(api.refreshToken(header))
        }
    }

    /**
     * Used by every token-issuing call. Tokens are saved only after all checks pass, so a failed
     * login or refresh leaves the stored tokens untouched, and a successful refresh replaces both
     * tokens.
     */
    private suspend fun handleAuthResponse(res: retrofit2.Response<ApiResponse<AuthResult>>): AuthResult {
        if (!res.isSuccessful) error(buildApiErrorMessage(res, "登录失败"))
        val body = res.body() ?: error("Empty response")
        if (!body.isSuccess || body.data == null) {
            error(body.message ?: "登录失败")
        }
        tokenStore.saveTokens(
            accessToken = body.data.accessToken,
            refreshToken = body.data.refreshToken,
        )
        // Keeps the in-memory CurrentToken in step with the token just saved; the Sentry binding
        // follows, using the user id returned with the tokens.
        CurrentToken.accessToken = body.data.accessToken
        SentryUserBinding.bind(body.data.user.id)
        return body.data
    }
}
