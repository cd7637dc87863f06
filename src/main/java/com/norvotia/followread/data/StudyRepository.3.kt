package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(
    private val api: ApiService,
) {

    suspend fun getPlayUrl(
        materialId: Long,
    ): Result<String> = withContext(Dispatchers.IO) {
        // Any exception, including one from the id lookup, becomes a failed Result instead of
        // reaching the caller.
        runCatching {
            val publicId = requireMaterialPublicId(materialId)
            val response = api.getPlayUrl(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            // An HTTP success can still carry isSuccess false or null data; the server message is
            // preferred over the generic text.
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取失败")
            }
            body.data
        }
    }

    /**
     * Same checks as the materialId overload, but the caller already holds the public id.
     */
    suspend fun getPlayUrl(
        publicId: String,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getPlayUrl(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取失败")
            }
            body.data
        }
    }

    suspend fun getWaveformPeaks(
        materialId: Long,
    ): Result<FloatArray> = withContext(Dispatchers.IO) {
        runCatching {
            val publicId = requireMaterialPublicId(materialId)
            val response = api.getWaveformPeaks(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取波形失败")
            }
            // An empty peak list is reported as a failure rather than returned as an empty array.
            if (body.data.peaks.isEmpty()) {
                throw IllegalStateException("波形为空")
            }
            // Each peak is clamped to 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0.0; the array
            // keeps the server's order and length.
            body.data.peaks.map { it.toFloat().coerceIn(0f, 1f) }.toFloatArray()
        }
    }

    suspend fun getWaveformPeaks(
        publicId: String,
    ): Result<FloatArray> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getWaveformPeaks(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取波形失败")
            }
            if (body.data.peaks.isEmpty()) {
                throw IllegalStateException("波形为空")
            }
            body.data.peaks.map { it.toFloat().coerceIn(0f, 1f) }.toFloatArray()
        }
    }

}
