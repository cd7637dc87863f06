package com.norvotia.followread.data

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.SegmentDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part of the class StudyRepository. This part holds the suspend function
// that merges a segment with the one after it and then returns the refreshed segments.
// Members used here but declared elsewhere in the class:
//   private fun localMaterialKey(materialId: Long): String
//   private fun toSegment(e: LocalSegmentEntity): Segment
class StudyRepository {
    private val segmentDao: SegmentDao?

    suspend fun mergeSegmentWithNext(
        materialId: Long,
        currentIndex: Int,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // Errors come back as a failed Result instead of being thrown.
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val rows = dao.getByMaterialPublicId(localMaterialKey(materialId))
            if (rows.size < 2) {
                error("至少需要两句才能合并")
            }
            // Index must have a following row: with 3 rows, only 0 or 1.
            if (currentIndex < 0 || currentIndex >= rows.size - 1) {
                error("请选中最后一句之前的断句再后句合并")
            }
            val a = rows[currentIndex]
            val b = rows[currentIndex + 1]
            // trim drops the stray space when either text is empty.
            val mergedText = listOf(a.text, b.text)
                .joinToString(" ")
                .trim()
            dao.updateEndSec(a.id, b.endSec)
            dao.updateText(a.id, mergedText)
            // Merged segment stays not proficient if either part was.
            val mergedNp = a.isNotProficient || b.isNotProficient
            dao.updateIsNotProficient(a.id, mergedNp)
            // Deleted only after its end time and flag are copied into a.
            dao.deleteById(b.id)
            val after = dao.getByMaterialPublicId(localMaterialKey(materialId))
            after.map { toSegment(it) }
        }
    }

}
