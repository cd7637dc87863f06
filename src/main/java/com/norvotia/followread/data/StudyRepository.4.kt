package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.local.CoreAnalysisDao
import com.norvotia.followread.data.local.LocalCoreAnalysisEntity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(
    val api: ApiService,
    private val coreAnalysisDao: CoreAnalysisDao? = null
) {

    /**
     * Loads the core analysis for a material, preferring the local cache and
     * falling back to the network; fresh results are written back to the cache.
     */
    suspend fun getCoreAnalysis(materialId: Long): Result<CoreAnalysisResponse> = withContext(Dispatchers.IO) {
        runCatching {
            // Cache read (on IO thread)
            coreAnalysisDao?.getJsonByMaterialPublicId(localMaterialKey(materialId))?.let { json ->
                if (json.isNotBlank()) {
                    val cached = Gson().fromJson(json, CoreAnalysisResponse::class.java)
                    // A non-null parse returns from runCatching at once and skips the network; a
                    // blank or null-parsing cache entry falls through to the request.
                    if (cached != null) return@runCatching cached
                }
            }

            val materialPublicId = requireMaterialPublicId(materialId)
            val response = api.getCoreAnalysis(materialPublicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: error("Empty response")
            // An HTTP success can still carry a failed envelope, so isSuccess is checked
            // separately.
            if (!body.isSuccess) {
                throw IllegalStateException(body.message ?: "获取精读分析失败")
            }
            // The cache is written only when data is non-null; null data fails the call and leaves
            // the cache as it was.
            body.data
                ?.also { analysis ->
                    // Cache write (on IO thread)
                    coreAnalysisDao?.insert(
                        LocalCoreAnalysisEntity(
                            localMaterialKey(materialId),
                            Gson().toJson(analysis)
                        )
                    )
                }
                ?: error("获取精读分析失败")
        }
    }

    suspend fun getCoreAnalysis(materialPublicId: String): Result<CoreAnalysisResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val material = getMaterial(materialPublicId).getOrThrow()
            // getOrThrow rethrows inner failures so the outer runCatching returns them as this
            // call's failure.
            getCoreAnalysis(material.id).getOrThrow()
        }
    }
}
