package com.norvotia.followread.data

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(
    private val segmentDao: SegmentDao? = null
) {

    suspend fun overwriteLocalSegments(materialId: Long, segments: List<Segment>): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Without a DAO this succeeds as a no-op, whereas updateSegmentText fails with an
                // error instead.
                val dao = segmentDao ?: return@runCatching
                // Deleting first makes this a full replace, so an empty list leaves the material
                // with no local segments.
                dao.deleteByMaterialPublicId(localMaterialKey(materialId))
                if (segments.isNotEmpty()) {
                    dao.insertAll(
                        segments.map {
                            LocalSegmentEntity(
                                it.id,
                                localMaterialKey(materialId),
                                it.seq,
                                it.text,
                                it.startSec,
                                it.endSec,
                                it.isNotProficient
                            )
                        }
                    )
                }
            }
        }

    suspend fun updateSegmentText(
        materialId: Long,
        segmentId: Long,
        newText: String
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val existing = dao.getByMaterialPublicId(localMaterialKey(materialId))
            // The check looks only at this material's rows, so an id belonging to another material
            // is rejected.
            if (existing.none { it.id == segmentId }) error("断句不存在")
            // The text is stored trimmed, so surrounding whitespace is never kept.
            dao.updateText(segmentId, newText.trim())
            // Re-reads the material's rows so the caller gets the stored order and text after the
            // edit.
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

    // Stores the given segments only when nothing is stored locally for the material yet.
    suspend fun ensureSegmentsInLocal(materialId: Long, segments: List<Segment>): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val dao = segmentDao ?: return@runCatching
                if (segments.isEmpty()) return@runCatching
                val existing = dao.getByMaterialPublicId(localMaterialKey(materialId))
                if (existing.isNotEmpty()) return@runCatching
                dao.insertAll(
                    segments.map {
                        LocalSegmentEntity(
                            it.id,
                            localMaterialKey(materialId),
                            it.seq,
                            it.text,
                            it.startSec,
                            it.endSec,
                            it.isNotProficient
                        )
                    }
                )
            }
        }
}
