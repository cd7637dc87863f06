package com.norvotia.followread.data

import android.content.Context
import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.CreateLocalMaterialBody
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.DirectUploadPrepareBody
import com.norvotia.followread.api.models.DirectUploadPrepareResponse
import com.norvotia.followread.api.models.Material
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * appForceUpdateBizCode is the business code that turns a reply into
 * AppForceUpdateRequiredException instead of a generic failure.
 */
class StudyRepository(
    private val api: ApiService,
    appContext: Context,
    private val appForceUpdateBizCode: String,
) {
    /** 本地创建素材（不上传音频）：写入时长与 segment 数。 */
    suspend fun createLocalMaterial(
        title: String,
        durationSec: Int,
        segmentCount: Int,
        fileType: String = "audio",
    ): Result<Material> =
        withContext(Dispatchers.IO) {
            // Any thrown exception, whether HTTP, empty body or business error, comes back as
            // Result.failure rather than escaping.
            runCatching {
                val resp =
                    api.createLocalMaterial(
                        CreateLocalMaterialBody(
                            title = title,
                            durationSec = durationSec,
                            segmentCount = segmentCount,
                            fileType = fileType,
                        ),
                    )
                // The HTTP status is checked before the body. A non-2xx status or a missing body
                // is a failure even if a body could be parsed.
                if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("创建失败"))
                val body = resp.body() ?: throw IllegalStateException("Empty response")
                val m = body.data
                when {
                    // Success needs both the success flag and non-null data. The force-update code
                    // is checked only after that, so a successful reply is never treated as a
                    // forced update.
                    body.isSuccess && m != null -> {
                        rememberMaterialPublicId(m)
                        m
                    }
                    // A separate exception type lets callers tell a required app update apart from
                    // an ordinary failure. It uses the server message when one is present.
                    body.bizCode == appForceUpdateBizCode ->
                        throw AppForceUpdateRequiredException(
                            body.message ?: "当前版本过低，请更新后继续使用",
                        )
                    else -> throw IllegalStateException(body.message ?: "创建失败")
                }
            }
        }

    /** 重试素材导入。 */
    suspend fun retryMaterialImport(publicId: String): Result<Material> =
        withContext(Dispatchers.IO) {
            runCatching {
                val resp = api.retryMaterialImport(publicId)
                if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("重试导入失败"))
                val body = resp.body() ?: throw IllegalStateException("Empty response")
                val m = body.data
                // This call has no force-update branch. Every business failure or null data gives
                // a generic IllegalStateException.
                if (!body.isSuccess || m == null) throw IllegalStateException(body.message ?: "重试导入失败")
                rememberMaterialPublicId(m)
                m
            }
        }

    suspend fun uploadSubtitle(
        materialId: Long,
        subtitleFile: File,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val resp = uploadSubtitleBody(
                    subtitleFile = subtitleFile,
                    url = { api.getUploadUrls(materialId, includeSubtitle = true).requireData() },
                    callback = { api.completeUpload(materialId, it) },
                ).getOrElse { throw it }
                if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("回调失败"))
                val b = resp.body() ?: throw IllegalStateException("Empty response")
                // The result is Unit, but the callback still counts as failed when data is null.
                if (!b.isSuccess || b.data == null) throw IllegalStateException(b.message ?: "回调失败")
            }
        }

    /** 拉 STS 准备直传 OSS；不传 multipart 字节。 */
    suspend fun prepareLocalAudioOssUpload(
        originalFilename: String,
        storageExtension: String,
        copyrightConfirmed: Boolean = true,
        appendToPublicId: String? = null,
    ): Result<DirectUploadPrepareResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val resp = api.prepareOssDirectUpload(
                    DirectUploadPrepareBody(
                        originalFilename = originalFilename,
                        storageExtension = storageExtension,
                        copyrightConfirmed = copyrightConfirmed,
                        appendToPublicId = appendToPublicId,
                    ),
                )
                val b = resp.body()
                if (!resp.isSuccessful) {
                    throw IllegalStateException(resp.buildApiErrorMessage("申请直传凭证失败"))
                }
                if (b == null) throw IllegalStateException("Empty response")
                val data = b.data
                when {
                    b.isSuccess && data != null -> data
                    b.bizCode == appForceUpdateBizCode ->
                        throw AppForceUpdateRequiredException(
                            b.message ?: "当前版本过低，请更新后继续使用",
                        )
                    // The server message wins over the built-in configuration hint.
                    b.bizCode == "MATERIAL_STS_NOT_CONFIGURED" ->
                        throw IllegalStateException(
                            b.message ?: "服务端未配置 OSS STS，无法直传；请配置 RAM 角色与 app.oss.sts.role-arn",
                        )
                    else -> throw IllegalStateException(b.message ?: "申请直传凭证失败")
                }
            }
        }

}
