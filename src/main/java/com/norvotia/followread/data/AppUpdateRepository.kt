/*
 * Fetches the Android version info on the IO dispatcher and returns it inside a Result instead of
 * throwing.
 */
package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.AppAndroidVersionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUpdateRepository(private val api: ApiService) {

    suspend fun fetchAndroidVersion(): Result<AppAndroidVersionInfo> = withContext(Dispatchers.IO) {
        // Each failure stage (HTTP error, empty body, unsuccessful envelope, missing data) throws
        // an IllegalStateException with its own message, and runCatching turns it into
        // Result.failure.
        runCatching {
            val resp = api.getAppVersion("android")
            if (!resp.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(resp, "获取版本信息失败"))
            }
            val body = resp.body() ?: throw IllegalStateException("空响应")
            if (!body.isSuccess()) {
                throw IllegalStateException(body.message ?: "获取版本信息失败")
            }
            body.data ?: throw IllegalStateException("无版本数据")
        }
    }
}
