package com.norvotia.followread.data

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is an excerpt of the StudyRepository class. It shows two suspending operations
// that adjust the segment boundaries of a material held in the local store and return the
// resulting segments. The rest of the class is declared elsewhere.
//
// Members used here, declared elsewhere in the class:
//   private fun localMaterialKey(materialId: Long): String
//   private fun toSegment(e: LocalSegmentEntity): Segment
class StudyRepository(
    private val segmentDao: SegmentDao? = null,
) {
    /**
     * 本地最后一句 B 边界微调（与后端无关）。
     */
    suspend fun adjustLastSegmentBoundaryB(
        materialId: Long,
        totalDurationSec: Double,
        currentIndex: Int,
        deltaSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // Every error(...) below, including a missing DAO, comes back as a failed Result rather
        // than a thrown exception.
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val current = dao.getByMaterialPublicId(key)
            if (current.isEmpty()) {
                error("本地暂无断句数据，请先正常加载后再调节")
            }
            // Only the final segment may move its B end, so its end has no following segment to
            // collide with.
            if (currentIndex < 0 || currentIndex != current.size - 1) {
                error("最后一句 B 微调索引非法")
            }
            val seg = current[currentIndex]
            // The upper bound is the total duration, but never below the current end. With start
            // 10, end 12, total 15 and delta +5, the end becomes 15.
            val minEnd = totalDurationSec.coerceAtLeast(seg.endSec)
            val minLen = 0.1
            // Capping lo at minEnd keeps lo <= minEnd, so coerceIn below always has a valid range.
            val lo = (seg.startSec + minLen).coerceAtMost(minEnd)
            val newEnd = (seg.endSec + deltaSec).coerceIn(lo, minEnd)
            // A shift under 1 ms skips the write and returns the stored segments unchanged.
            if (abs(newEnd - seg.endSec) < 0.001) {
                return@runCatching current.map { toSegment(it) }
            }
            dao.updateEndSec(seg.id, newEnd)
            dao.getByMaterialPublicId(key).map { toSegment(it) }
        }
    }

    /**
     * 调节第 segmentIndex 句（从 0 起）的起点 A。
     */
    suspend fun setSegmentStartSec(
        materialId: Long,
        segmentIndex: Int,
        newStartSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val current = dao.getByMaterialPublicId(key)
            if (current.isEmpty()) {
                error("本地暂无断句数据")
            }
            // Index 0 is rejected because A is bounded by the previous segment's end.
            if (segmentIndex < 1 || segmentIndex >= current.size) {
                error("无法设置 A 边界")
            }
            val prev = current[segmentIndex - 1]
            val seg = current[segmentIndex]
            val minLen = 0.1
            val lo = prev.endSec
            val hi = (seg.endSec - minLen).coerceAtLeast(seg.startSec)
            // With the previous end at 4.0 and this segment at 5.0–8.0, a request of 3.0 becomes
            // 4.0 and a request of 9.0 becomes 7.9.
            val clamped = newStartSec.coerceIn(lo, hi)
            if (abs(clamped - seg.startSec) < 0.001) {
                return@runCatching current.map { toSegment(it) }
            }
            dao.updateStartSec(seg.id, clamped)
            dao.getByMaterialPublicId(key).map { toSegment(it) }
        }
    }
}
