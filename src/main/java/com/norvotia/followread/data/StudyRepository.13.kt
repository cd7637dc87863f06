package com.norvotia.followread.data

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

class StudyRepository(
    private val segmentDao: SegmentDao? = null,
) {
    /**
     * 删除 [materialId] 下位于 [currentIndex]（列表位置）的断句，然后按排序结果重排其余断句的序号。
     */
    suspend fun deleteSegment(materialId: Long, currentIndex: Int): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val list = dao.getByMaterialPublicId(key)
            if (list.isEmpty()) error("暂无断句数据")
            // The index refers to the DAO's returned order, not start-time order.
            if (currentIndex !in list.indices) error("索引越界")
            dao.deleteById(list[currentIndex].id)
            // Re-read and sort by start time, then renumber from 0, so a deleted middle entry
            // leaves no gap. For example, 0,1,2 minus 1 becomes 0,1.
            val after = dao.getByMaterialPublicId(localMaterialKey(materialId)).sortedBy { it.startSec }
            // Deleting the last segment leaves nothing to renumber.
            if (after.isEmpty()) return@runCatching emptyList()
            val rebuilt =
                after.mapIndexed { i, e ->
                    LocalSegmentEntity(
                        e.id,
                        localMaterialKey(materialId),
                        i,
                        e.text,
                        e.startSec,
                        e.endSec,
                        e.isNotProficient,
                    )
                }
            // Replacing the whole set keeps each id but writes its new position.
            dao.deleteByMaterialPublicId(localMaterialKey(materialId))
            dao.insertAll(rebuilt)
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

    /**
     * 对「尚无任何断句」的整篇音频，在 [splitSec] 处切一刀，生成两段占位数据。
     */
    suspend fun splitWholeArticleAt(
        materialId: Long,
        totalDurationSec: Double,
        splitSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            if (dao.getByMaterialPublicId(localMaterialKey(materialId)).isNotEmpty()) {
                error("已有断句，请使用普通切割")
            }
            if (totalDurationSec < 1.0) error("总时长至少 1 秒才能切割")
            if (splitSec <= 0.0 || splitSec >= totalDurationSec) {
                error("竖线需在音频内部")
            }
            // Each half must be at least 0.3 s. For example, a 1.0 s total allows a split only
            // between 0.3 and 0.7.
            if (splitSec < 0.3 || totalDurationSec - splitSec < 0.3) {
                error("切割后每段至少 0.3 秒")
            }
            // 负数主键表示本地新建、尚未同步的断句
            val firstId = -abs(System.currentTimeMillis())
            // Both reads may return the same millisecond, so the second id is offset by one to
            // keep the keys distinct. For example, a clock of 1000 gives ids -1000 and -999.
            val secondId = -abs(System.currentTimeMillis() - 1L)
            val e1 = LocalSegmentEntity(
                firstId,
                localMaterialKey(materialId),
                0,
                "",
                0.0,
                splitSec,
                true,
            )
            val e2 = LocalSegmentEntity(
                secondId,
                localMaterialKey(materialId),
                1,
                "",
                splitSec,
                totalDurationSec,
                true,
            )
            dao.insertAll(listOf(e1, e2))
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }
}
