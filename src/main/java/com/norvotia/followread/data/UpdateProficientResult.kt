/*
 * Sets a segment's not-proficient flag on the server, then mirrors it into the local segment DAO;
 * the local write happens only after both the HTTP status and the body report success.
 */
package com.norvotia.followread.data

import com.norvotia.followread.api.buildApiErrorMessage

suspend fun StudyRepository.updateProficientResult(
    segmentId: Long,
    isNotProficient: Boolean
): Result<Unit> = runCatching {
    // Negative ids are updated locally only, without calling the server
    if (segmentId < 0L) {
        segmentDao?.updateIsNotProficient(segmentId, isNotProficient)
        return@runCatching
    }
    val response = api.updateProficient(segmentId, mapOf("isNotProficient" to isNotProficient))
    if (!response.isSuccessful) error(buildApiErrorMessage(response, "请求失败"))
    response.body()?.takeUnless { it.isSuccess }?.let { error(it.message ?: "更新失败") }
    segmentDao?.updateIsNotProficient(segmentId, isNotProficient)
}
