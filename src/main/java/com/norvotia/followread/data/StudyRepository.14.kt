package com.norvotia.followread.data

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import kotlin.math.absoluteValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(
    internal val segmentDao: SegmentDao?
) {

    suspend fun splitSegmentAt(
        materialId: Long,
        currentIndex: Int,
        splitSec: Double
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        try {
            val dao = segmentDao ?: throw IllegalStateException("本地断句未初始化")
            val rows = dao.getByMaterialPublicId(localMaterialKey(materialId))
            if (rows.isEmpty()) throw IllegalStateException("暂无断句数据")
            // currentIndex is a position in the returned list, not a seq value.
            if (currentIndex !in rows.indices) throw IllegalStateException("请先选中断句")

            val target = rows[currentIndex]
            val duration = target.endSec - target.startSec
            if (duration < 1.0) throw IllegalStateException("断句太短（至少 1 秒）才能切割")
            if (splitSec <= target.startSec || splitSec >= target.endSec) {
                throw IllegalStateException("竖线需在当前句内部")
            }

            val leftDuration = splitSec - target.startSec
            val rightDuration = target.endSec - splitSec
            // Example: a 1.0 s segment split at 0.2 s is rejected.
            if (leftDuration < 0.3 || rightDuration < 0.3) {
                throw IllegalStateException("切割后每段至少 0.3 秒")
            }

            // Split the text at the same proportion as the split time within the segment.
            val splitIndex = (target.text.length * (leftDuration / duration)).toInt().coerceIn(0, target.text.length)
            val leftText = target.text.take(splitIndex).trim()
            val rightText = target.text.drop(splitIndex).trim()
            // The new right half gets a negative id taken from the clock. Its real value comes
            // from the rows read back after insertion.
            val tempId = -(System.currentTimeMillis().absoluteValue)

            val updated = buildList {
                for (index in rows.indices) {
                    when {
                        index < currentIndex -> add(rows[index])
                        index == currentIndex -> {
                            add(
                                LocalSegmentEntity(
                                    id = target.id,
                                    materialId = localMaterialKey(materialId),
                                    seq = target.seq,
                                    text = leftText,
                                    startSec = target.startSec,
                                    endSec = splitSec,
                                    isNotProficient = target.isNotProficient
                                )
                            )
                            add(
                                LocalSegmentEntity(
                                    id = tempId,
                                    materialId = localMaterialKey(materialId),
                                    seq = target.seq + 1,
                                    text = rightText,
                                    startSec = splitSec,
                                    endSec = target.endSec,
                                    isNotProficient = target.isNotProficient
                                )
                            )
                        }
                        else -> {
                            // Later rows move up one seq so that target.seq + 1 is held only by
                            // the right half.
                            val old = rows[index]
                            add(old.copy(seq = old.seq + 1))
                        }
                    }
                }
            }

            // The material's rows are replaced as a whole, so every shifted seq is written back
            // together.
            dao.deleteByMaterialPublicId(localMaterialKey(materialId))
            dao.insertAll(updated)
            // The result is read back from the dao instead of returning the built list.
            Result.success(dao.getByMaterialPublicId(localMaterialKey(materialId)).map { it.toSegment() })
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    private fun LocalSegmentEntity.toSegment() = Segment(
        id = id,
        seq = seq,
        text = text,
        startSec = startSec,
        endSec = endSec,
        isNotProficient = isNotProficient
    )

    suspend fun updateProficient(segmentId: Long, isNotProficient: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            updateProficientLocal(segmentId, isNotProficient)
        }

    suspend fun updateProficientLocal(segmentId: Long, isNotProficient: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // With no dao this still returns success without writing anything.
                segmentDao?.updateIsNotProficient(segmentId, isNotProficient)
                Result.success(Unit)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

}
