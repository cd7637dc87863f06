package com.norvotia.followread.data

import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Material
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 直传完成 */
suspend fun StudyRepository.completeOssDirectUpload(
    publicId: String,
    durationSec: Int,
    subtitleFile: File?,
    audioFileForHash: File?,
    partIndex: Int = 1,
    totalParts: Int = 1,
): Result<Material> = withContext(Dispatchers.IO) {
    runCatching {
        val mt = "text/plain".toMediaTypeOrNull()
        val pubPart = publicId.toRequestBody(mt)
        val durPart = durationSec.toString().toRequestBody(mt)
        // Without a subtitle file this part stays null.
        val stPart = subtitleFile?.let { f ->
            MultipartBody.Part.createFormData(
                "subtitle",
                f.name,
                f.asRequestBody("application/octet-stream".toMediaTypeOrNull()),
            )
        }
        // No hash is sent when the file is missing or is not a regular file.
        val hash = audioFileForHash?.takeIf { it.isFile }?.let { sha256HexFile(it) }
        val hashPart = hash?.toRequestBody(mt)
        val pi = partIndex.toString().toRequestBody(mt)
        val pt = totalParts.toString().toRequestBody(mt)
        val resp = api.completeOssDirectUpload(
            publicId = pubPart,
            audioDurationSeconds = durPart,
            subtitle = stPart,
            audioContentHash = hashPart,
            partIndex = pi,
            totalParts = pt,
        )
        if (!resp.isSuccessful) error(buildApiErrorMessage(resp, "完成直传失败"))
        val api = resp.body() ?: error("Empty response")
        if (!api.isSuccess || api.data == null) {
            // The force-update code gets its own exception type so callers can tell it from
            // ordinary failures. runCatching still wraps it into the returned Result.
            if (api.bizCode == appForceUpdateBizCode) {
                throw AppForceUpdateRequiredException(api.message ?: "当前版本过低，请更新后继续使用")
            }
            error(api.message ?: "完成直传失败")
        }
        // The public id is recorded before the material is returned.
        rememberMaterialPublicId(api.data!!.material)
        api.data!!.material
    }
}
