/*
 * Reports a study of a material to the server and fails the Result on an HTTP error or an
 * unsuccessful body; only after both checks pass is the recent-study cache updated, which is
 * skipped when material is null.
 */
package com.norvotia.followread.data

import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Material

suspend fun StudyRepository.recordStudyResult(
    material: Material?,
    materialId: Long,
    notProficientCount: Int
): Result<Unit> = runCatching {
    val publicId = material?.publicId ?: requireMaterialPublicId(materialId)
    val response = api.recordStudy(mapOf("materialPublicId" to publicId))
    if (!response.isSuccessful) error(buildApiErrorMessage(response, "请求失败"))
    response.body()?.takeUnless { it.isSuccess }?.let { error(it.message ?: "上报失败") }
    material?.let { recentStudyCache?.addOrUpdateStudied(it, notProficientCount) }
}
