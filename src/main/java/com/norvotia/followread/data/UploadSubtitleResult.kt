/*
 * Uploads a subtitle file as the multipart part named file to the material addressed by its public
 * id, turning every failure into a failed Result.
 */
package com.norvotia.followread.data

import com.norvotia.followread.api.buildApiErrorMessage
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun StudyRepository.uploadSubtitleResult(subtitleFile: File, materialId: Long): Result<Unit> = runCatching {
    val requestFile = subtitleFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
    val body = MultipartBody.Part.createFormData("file", subtitleFile.name, requestFile)
    val publicId = requireMaterialPublicId(materialId)
    val response = api.uploadSubtitle(publicId, body)
    if (!response.isSuccessful) error(buildApiErrorMessage(response, "字幕上传失败"))
    // Unlike the other calls, an empty body counts as a failure here.
    val payload = response.body() ?: error("Empty response")
    if (!payload.isSuccess) {
        // runCatching captures this as the Result's failure, where its type sets a forced-update
        // demand apart from the generic error thrown below.
        if (payload.bizCode == appForceUpdateBizCode) {
            throw AppForceUpdateRequiredException(payload.message ?: "当前版本过低，请更新后继续使用")
        }
        error(payload.message ?: "字幕上传失败")
    }
}
