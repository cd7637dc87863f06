package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.StudyRecordItem
import com.norvotia.followread.data.local.CoreAnalysisDao
import com.norvotia.followread.data.local.SegmentDao
import com.norvotia.followread.di.NetworkModule
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class StudyRepository(
    private val api: ApiService = NetworkModule.apiService,
    private val segmentDao: SegmentDao? = null,
    private val coreAnalysisDao: CoreAnalysisDao? = null,
    private val recentStudyCache: RecentStudyCache? = null,
) {
    private val checkinProofSecret = "YOUR_CHECKIN_PROOF_SECRET"

    /** materialId -> material publicId */
    private val materialPublicIdMap = ConcurrentHashMap<Long, String>()

    private val appForceUpdateBizCode = "APP_FORCE_UPDATE_REQUIRED"

    private val _sysMsgUnreadCount = MutableStateFlow(0)
    val sysMsgUnreadCount: StateFlow<Int> = _sysMsgUnreadCount.asStateFlow()

    /**
     * A failing step skips the ones after it, so the publicId map is cleared only if every earlier
     * clear succeeds.
     */
    suspend fun clearAllLocalCache(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            recentStudyCache?.clearAll()
            segmentDao?.deleteAll()
            coreAnalysisDao?.deleteAll()
            materialPublicIdMap.clear()
        }
    }

    private fun rememberMaterialPublicId(material: Material?) {
        val mid = material?.publicId
        // A null or blank publicId is skipped, so an earlier mapping for that id stays.
        if (material == null || mid.isNullOrBlank()) return
        materialPublicIdMap[material.id] = mid
    }

    /**
     * This throws for any materialId that rememberMaterialPublicId has not stored, including every
     * id after clearAllLocalCache.
     */
    private fun requireMaterialPublicId(materialId: Long): String {
        return materialPublicIdMap[materialId]
            ?: throw IllegalStateException("素材 publicId 缺失，请先刷新素材列表")
    }

    /** 本地缓存键使用素材的 publicId。 */
    private fun localMaterialKey(materialId: Long): String = requireMaterialPublicId(materialId)

    suspend fun recordStudy(
        materialId: Long,
        materialForCache: Material? = null,
        notProficientCount: Int = 0,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = mutableMapOf<String, Any>(
                "material_public_id" to requireMaterialPublicId(materialId),
                "material_id" to materialId
            )
            // A count of zero or less leaves the key out.
            if (notProficientCount > 0) {
                body["not_proficient_count"] = notProficientCount
            }
            val resp = api.recordStudy(body)
            if (!resp.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(resp, "POST study/save 失败"))
            }
            val data = resp.body() ?: throw IllegalStateException("Empty response")
            if (!data.isSuccess) {
                throw IllegalStateException("PC只读：${data.message ?: "save failed"}")
            }
            // 写入本地缓存，学习 Tab 直接读本地
            val material = materialForCache
            // Materials with isSst true are never cached. A null isSst counts as not SST.
            if (
                recentStudyCache != null &&
                material != null &&
                material.isSst != true
            ) {
                val existing = recentStudyCache.getCached() ?: emptyList()
                // studyTime is in seconds.
                val newEntry = com.norvotia.followread.api.models.StudyRecordItem(
                    id = materialId,
                    studyTime = System.currentTimeMillis() / 1000,
                    material = material
                )
                // The new entry goes first so distinctBy keeps it over an older record of the same
                // material. Records with no studyTime count as 0 and sort last. Only the newest 20
                // are kept; for example, existing ids [5, 7] plus a new 7 give [7, 5].
                val merged = (listOf(newEntry) + existing)
                    .distinctBy { it.id }
                    .sortedByDescending { it.studyTime ?: 0L }
                    .take(20)
                recentStudyCache.saveCached(merged)
            }
        }
    }

    /** 有本地缓存时直接返回缓存，否则请求接口并写入缓存。 */
    suspend fun getRecentStudy(limit: Int = 20): Result<List<StudyRecordItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // A cache hit returns without a request, so no publicIds are remembered from the
            // cached items.
            recentStudyCache?.let { cache ->
                if (cache.hasCache()) {
                    return@runCatching cache.getCached() ?: emptyList()
                }
            }
            val resp = api.getRecentStudy(limit)
            if (resp.isSuccessful) {
                val data = resp.body() ?: error("Empty response")
                if (data.isSuccess) {
                    data.data?.items ?: emptyList()
                } else {
                    error(data.message ?: "获取失败")
                }
            } else {
                error(buildApiErrorMessage(resp, "请求失败"))
            }.also { items ->
                items.forEach { rememberMaterialPublicId(it.material) }
                // This is saved even when the list is empty, so later calls read the cache.
                recentStudyCache?.saveCached(items)
            }
        }
    }
}
