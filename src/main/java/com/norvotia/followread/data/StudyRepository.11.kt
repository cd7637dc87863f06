package com.norvotia.followread.data

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 跟读业务数据仓库
 */
class StudyRepository(
    private val segmentDao: SegmentDao?,
    internal val scope: CoroutineScope
) {

    // =====================================================================
    // 断句边界 B：边界上下调节、相邻断句合并
    // =====================================================================

    /**
     * 设置指定相邻对 (segmentIndex, segmentIndex+1) 的边界 B：
     * 前句 endSec 被限制在 [min(前句 startSec + 0.1, 前句 endSec), 后句 startSec] 内，
     * 写入本地后返回重新读取的断句列表；变化小于 0.001 秒时不写入。
     */
    suspend fun setSegmentEndSec(
        materialId: Long,
        segmentIndex: Int,
        newEndSec: Double
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val rows = dao.getByMaterialPublicId(localMaterialKey(materialId))
            if (rows.isEmpty()) error("本地暂无断句数据")
            // The last segment has no following segment, so it cannot own a B boundary.
            if (segmentIndex < 0 || segmentIndex >= rows.size - 1) {
                error("无法设置 B 边界")
            }
            val current = rows[segmentIndex]
            val next = rows[segmentIndex + 1]
            val minEnd = current.startSec + 0.1
            val maxEnd = next.startSec
            // The lower bound is the smaller of start+0.1 and the current end, so an already short
            // segment is never stretched. For example, with start 2.0, end 2.05, next start 3.0
            // and a request of 1.0, the result is clamped to 2.05 and nothing is written.
            val clamped = newEndSec.coerceIn(minEnd.coerceAtMost(current.endSec), maxEnd)
            // Changes under a millisecond are skipped, so clamping back to the current value
            // causes no write.
            if (abs(clamped - current.endSec) < 0.001) {
                return@runCatching rows.map { toSegment(it) }
            }
            dao.updateEndSec(current.id, clamped)
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

    /**
     * 合并当前选中项与**上一条**断句：文本拼接，结束时间取当前句，
     * 任一句不熟练则合并后仍为不熟练，随后删除当前句
     */
    suspend fun mergeSegmentWithPrevious(materialId: Long, currentIndex: Int): Result<List<Segment>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val dao = segmentDao ?: error("本地断句未初始化")
                val rows = dao.getByMaterialPublicId(localMaterialKey(materialId))
                if (rows.size < 2) error("至少需要两句才能合并")
                if (currentIndex < 1 || currentIndex >= rows.size) {
                    error("请选中第二句及之后的断句再前句合并")
                }
                val prev = rows[currentIndex - 1]
                val cur = rows[currentIndex]
                // trim drops the joining space when either text is empty.
                val mergedText = listOf(prev.text, cur.text).joinToString(" ").trim()
                dao.updateEndSec(prev.id, cur.endSec)
                dao.updateText(prev.id, mergedText)
                // isNotProficient is nullable, and null counts as proficient.
                val merged = prev.isNotProficient == true || cur.isNotProficient == true
                dao.updateIsNotProficient(prev.id, merged)
                dao.deleteById(cur.id)
                dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
            }
        }

}
