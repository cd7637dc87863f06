package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.UpdateTagsBody
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Segment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(private val api: ApiService) {

    /**
     * Runs on the IO dispatcher. Every throw, including one from the public-id lookup, comes back
     * as Result.failure instead of propagating.
     */
    suspend fun getNotProficientSegments(materialId: Long): Result<List<Segment>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getNotProficientSegments(requireMaterialPublicId(materialId))
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) {
                throw IllegalStateException(body.message ?: "获取失败")
            }
            val data = body.data
            // A successful reply with no data or no items gives an empty list, not a failure.
            Result.success(data?.items ?: emptyList())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    suspend fun updateMaterialTags(
        id: Long,
        names: List<String>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val materialPublicId = requireMaterialPublicId(id)
            val response = api.updateMaterialTags(
                materialPublicId,
                UpdateTagsBody(names)
            )
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body()
            // An empty body counts as success here. Only a body that explicitly reports failure is
            // an error, whereas getNotProficientSegments fails on a missing body.
            if (body != null && !body.isSuccess) {
                throw IllegalStateException(body.message ?: "保存标签失败")
            }
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Same checks as the Long overload, but the public id is used as given, without a lookup.
     */
    suspend fun updateMaterialTags(
        publicId: String,
        names: List<String>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = api.updateMaterialTags(
                publicId,
                UpdateTagsBody(names)
            )
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body()
            if (body != null && !body.isSuccess) {
                throw IllegalStateException(body.message ?: "保存标签失败")
            }
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
}
