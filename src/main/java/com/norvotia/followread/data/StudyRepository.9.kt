package com.norvotia.followread.data

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

class StudyRepository(
    private val authTokenProvider: (() -> String?)? = null,
    private val segmentDao: SegmentDao? = null,
) {
    // region 断句本地微调
    /** 调整当前句 A 端（起点）：限制在前一句 B 端与本句 B 端前 0.1 秒之间 */
    suspend fun adjustSegmentBoundaryA(
        materialId: Long,
        currentIndex: Int,
        deltaSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        try {
            val dao = segmentDao ?: throw IllegalStateException("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val list = dao.getByMaterialPublicId(key)
            if (list.isEmpty()) throw IllegalStateException("本地暂无断句数据，请先正常加载后再调节")
            if (currentIndex !in list.indices) throw IllegalStateException("无法微调 A：索引越界")

            val prevEnd = if (currentIndex == 0) 0.0 else list[currentIndex - 1].endSec
            val cur = list[currentIndex]
            // coerceIn throws when the segment ends less than 0.1 s after prevEnd, and the catch
            // returns that as a failure. Example: start 1.0, end 3.0, delta -0.5, prevEnd 0.8
            // gives 0.8.
            val newStart = (cur.startSec + deltaSec).coerceIn(prevEnd, cur.endSec - 0.1)
            // Changes under 1 ms, such as a delta pushing against a bound already reached, skip
            // the write and return the list as read.
            if (abs(newStart - cur.startSec) < 0.001) {
                return@withContext Result.success(list.map { toSegment(it) })
            }
            dao.updateStartSec(cur.id, newStart)
            // Re-read so the result reflects what was stored.
            val updated = dao.getByMaterialPublicId(localMaterialKey(materialId))
            Result.success(updated.map { toSegment(it) })
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /** 调整当前句 B 端（终点）：限制在本句 A 端后 0.1 秒与下一句 A 端之间 */
    suspend fun adjustSegmentBoundaryB(
        materialId: Long,
        currentIndex: Int,
        deltaSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        try {
            val dao = segmentDao ?: throw IllegalStateException("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val list = dao.getByMaterialPublicId(key)
            if (list.isEmpty()) throw IllegalStateException("本地暂无断句数据，请先正常加载后再调节")
            // The last sentence has no next start to bound its end, so it cannot be adjusted.
            if (currentIndex !in list.indices || currentIndex >= list.size - 1) {
                throw IllegalStateException("无法微调 B：需有下一句")
            }
            val cur = list[currentIndex]
            val next = list[currentIndex + 1]
            // This also throws when the next segment starts less than 0.1 s after this one's
            // start.
            val newEnd = (cur.endSec + deltaSec).coerceIn(cur.startSec + 0.1, next.startSec)
            if (abs(newEnd - cur.endSec) < 0.001) {
                return@withContext Result.success(list.map { toSegment(it) })
            }
            dao.updateEndSec(cur.id, newEnd)
            val updated = dao.getByMaterialPublicId(localMaterialKey(materialId))
            Result.success(updated.map { toSegment(it) })
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    // endregion

}
