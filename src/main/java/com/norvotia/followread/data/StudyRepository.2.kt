package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Wraps the remote API calls for materials and tags. Each call runs on the IO dispatcher
// and turns its outcome into a Result.
class StudyRepository(
    private val api: ApiService
) {
    suspend fun getMaterials(
        page: Int,
        pageSize: Int,
        tagIds: List<Long>? = null
    ): Result<Pair<List<Material>, Int>> = withContext(Dispatchers.IO) {
        runCatching {
            // Tag ids go out as one comma-joined string, e.g. [3, 7] becomes "3,7"; a null list
            // stays null.
            val response = api.getMaterials(page, pageSize, tagIds?.joinToString(","))
            // Each failed check throws so runCatching turns it into Result.failure. The order
            // (HTTP status, empty body, API flag, missing data) decides which message the caller
            // sees.
            if (!response.isSuccessful) throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取失败")
            val data = body.data ?: throw IllegalStateException("No data")
            // Each listed item is passed to rememberMaterialPublicId before getMaterial(id) calls
            // requireMaterialPublicId for that id.
            data.items.forEach(::rememberMaterialPublicId)
            // The count is the server's data.total, not items.size.
            Pair(data.items, data.total)
        }
    }

    suspend fun getTags(category: String? = null): Result<List<Tag>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getTags(category)
            if (!response.isSuccessful) throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取失败")
            // Unlike getMaterials, missing data yields an empty list rather than a failure.
            body.data?.items ?: emptyList()
        }
    }

    suspend fun getMaterial(id: Long): Result<Material> = withContext(Dispatchers.IO) {
        runCatching {
            // The API is addressed by public id, so the numeric id is resolved first.
            val publicId = requireMaterialPublicId(id)
            val response = api.getMaterial(publicId)
            if (!response.isSuccessful) throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            val body = response.body() ?: throw IllegalStateException("Empty response")
            // A success flag with null data still counts as a failure.
            if (!body.isSuccess || body.data == null) throw IllegalStateException(body.message ?: "获取失败")
            rememberMaterialPublicId(body.data)
            body.data
        }
    }

    /**
     * Takes the public id directly, so no earlier id lookup is needed.
     */
    suspend fun getMaterial(publicId: String): Result<Material> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getMaterial(publicId)
            if (!response.isSuccessful) throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) throw IllegalStateException(body.message ?: "获取失败")
            rememberMaterialPublicId(body.data)
            body.data
        }
    }

}
