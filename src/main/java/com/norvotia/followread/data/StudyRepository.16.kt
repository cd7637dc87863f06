package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.data.local.CoreAnalysisDao
import com.norvotia.followread.data.local.SegmentDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(
    private val api: ApiService,
    private val recentStudyCache: RecentStudyCache? = null,
    private val segmentDao: SegmentDao? = null,
    private val coreAnalysisDao: CoreAnalysisDao? = null,
    private val appForceUpdateBizCode: String? = null
) {
    suspend fun checkCanAddMaterial(): Result<Unit> = withContext(Dispatchers.IO) {
        // Every thrown error ends up as Result.failure.
        runCatching {
            val response = api.canAddMaterial()
            val body = if (response.isSuccessful) {
                response.body() ?: throw IllegalStateException("Empty response")
            } else {
                throw IllegalStateException(response.buildApiErrorMessage("当前无法导入更多素材"))
            }
            if (!body.isSuccess) {
                // A matching business code becomes its own exception type, so callers can tell an
                // outdated app apart from an ordinary refusal.
                if (body.bizCode == appForceUpdateBizCode) {
                    throw AppForceUpdateRequiredException(body.message ?: "当前版本过低，请更新后继续使用")
                }
                throw IllegalStateException(body.message ?: "当前无法导入更多素材")
            }
        }
    }

    suspend fun deleteMaterial(id: Long): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.deleteMaterial(requireMaterialPublicId(id))
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body()
            // A successful HTTP response with no body counts as a successful delete, unlike
            // checkCanAddMaterial, where an empty body fails.
            if (body != null && !body.isSuccess) {
                throw IllegalStateException(body.message ?: "删除失败")
            }
            // Local rows are removed only after the server confirms the delete; a failure above
            // leaves them in place.
            val materialPublicId = requireMaterialPublicId(id)
            segmentDao?.deleteByMaterialPublicId(materialPublicId)
            coreAnalysisDao?.deleteByMaterialPublicId(materialPublicId)
            recentStudyCache?.removeByMaterialId(id)
        }
    }

    /**
     * The recent-study cache is keyed by numeric id, so this overload leaves it untouched.
     */
    suspend fun deleteMaterial(publicId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.deleteMaterial(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body()
            if (body != null && !body.isSuccess) {
                throw IllegalStateException(body.message ?: "删除失败")
            }
            segmentDao?.deleteByMaterialPublicId(publicId)
            coreAnalysisDao?.deleteByMaterialPublicId(publicId)
        }
    }

}
