package com.norvotia.followread.data

import com.norvotia.followread.api.ImportFromBaiduBody
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Material
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 百度转存 */
suspend fun StudyRepository.importFromBaidu(
    appAuthToken: String,
    dlink: String,
    filename: String,
    size: Long,
    fsId: Long?,
    baiduAccessToken: String?,
    copyrightConfirmed: Boolean,
): Result<Material> = withContext(Dispatchers.IO) {
    runCatching {
        // Adds the scheme only when it is missing: "abc" becomes "Bearer abc", and "Bearer abc" is
        // left as is.
        val h = if (appAuthToken.startsWith("Bearer ")) appAuthToken else "Bearer $appAuthToken"
        val resp = api.importFromBaidu(
            h,
            ImportFromBaiduBody(
                dlink = dlink,
                filename = filename,
                size = size,
                fsId = fsId,
                baiduAccessToken = baiduAccessToken,
                copyrightConfirmed = copyrightConfirmed,
            ),
        )
        if (!resp.isSuccessful) error(buildApiErrorMessage(resp, "转存失败"))
        val body = resp.body() ?: error("Empty response")
        if (!body.isSuccess || body.data == null) {
            // Force-update responses raise a distinct exception, which runCatching returns as a
            // failed Result.
            if (body.bizCode == appForceUpdateBizCode) {
                throw AppForceUpdateRequiredException(body.message ?: "当前版本过低，请更新后继续使用")
            }
            error(body.message ?: "转存失败")
        }
        // Recorded before returning, so only successful imports are remembered.
        rememberMaterialPublicId(body.data!!)
        body.data!!
    }
}
