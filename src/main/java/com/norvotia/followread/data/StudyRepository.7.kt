package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is one part of the StudyRepository class. It shows the segment fetch-and-store
// and segment renormalisation operations, which run their database and network work on the
// IO dispatcher. The following members of the class are used here but declared elsewhere:
//   fun requireMaterialPublicId(materialId: Long): String
//   private fun localMaterialKey(materialId: Long): String
//   private fun toSegment(e: LocalSegmentEntity): Segment
class StudyRepository(
    private val api: ApiService,
    private val segmentDao: SegmentDao? = null
) {

    private suspend fun fetchSegmentsFromApiAndOverwriteLocal(materialId: Long): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.getSegments(requireMaterialPublicId(materialId))
            if (!res.isSuccessful) throw IllegalStateException(res.buildApiErrorMessage("请求失败"))
            val body = res.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取失败")
            // A missing data or items field counts as an empty list, and it still clears this
            // material's stored segments.
            val items = body.data?.items ?: emptyList()
            // The local rows are replaced only after all three checks pass, so a failed request
            // leaves the stored segments untouched. Without a DAO, the fetched items are returned
            // but not stored.
            segmentDao?.let { dao ->
                dao.deleteByMaterialPublicId(localMaterialKey(materialId))
                if (items.isNotEmpty()) dao.insertAll(items.map { dto ->
                    LocalSegmentEntity(dto.id, localMaterialKey(materialId), dto.seq, dto.text, dto.startSec, dto.endSec, dto.isNotProficient)
                })
            }
            items
        }
    }

    suspend fun renormalizeSegmentSeq(materialId: Long): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = segmentDao ?: throw IllegalStateException("本地断句未初始化")
            // Rows are renumbered in the order this query returns them. For example, stored seq
            // values 3, 7 and 12 become 0, 1 and 2.
            val list = dao.getByMaterialPublicId(localMaterialKey(materialId))
            // With nothing stored, the database is not touched.
            if (list.isEmpty()) return@runCatching emptyList<Segment>()
            
            // 依照當前在陣列中的順序，重新指派 seq 為 0, 1, 2, 3...
            val updated = list.mapIndexed { index, entity ->
                LocalSegmentEntity(
                    id = entity.id,
                    materialPublicId = localMaterialKey(materialId),
                    seq = index,
                    text = entity.text,
                    startSec = entity.startSec,
                    endSec = entity.endSec,
                    isNotProficient = entity.isNotProficient
                )
            }
            
            // 寫回資料庫（先清除舊資料再全部寫入）
            dao.deleteByMaterialPublicId(localMaterialKey(materialId))
            dao.insertAll(updated)
            
            // The result is read back from the database, so it shows what was stored.
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

}
