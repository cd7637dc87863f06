package com.norvotia.followread.data

import android.content.Context
import com.norvotia.followread.api.ApiClient
import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import com.norvotia.followread.data.local.StudyLocalDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(
    private val context: Context
) {
    private val api: ApiService = ApiClient.apiService

    private val segmentDao: SegmentDao? = StudyLocalDatabase.getInstance(context).segmentDao()

    // Reads segments from the local store first; falls back to the server and caches what it returns.
    suspend fun getSegments(materialId: Long): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val localRows = segmentDao?.getByMaterialPublicId(localMaterialKey(materialId))
            // An empty local result falls through to the server, so a material with no cached rows
            // is fetched on every call.
            if (!localRows.isNullOrEmpty()) {
                return@runCatching localRows.map {
                    Segment(
                        id = it.id,
                        seq = it.seq,
                        text = it.text,
                        startSec = it.startSec,
                        endSec = it.endSec,
                        isNotProficient = it.isNotProficient
                    )
                }
            }

            val response = api.getSegments(requireMaterialPublicId(materialId))
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取失败")
            val segments = body.data?.items.orEmpty()
            // Empty server results are not cached, so the next call asks the server again; with no
            // DAO, nothing is cached at all.
            if (segments.isNotEmpty() && segmentDao != null) {
                segmentDao.insertAll(
                    segments.map {
                        // Rows are stored under the same localMaterialKey used for the lookup
                        // above, so the next read finds them.
                        LocalSegmentEntity(
                            id = it.id,
                            materialPublicId = localMaterialKey(materialId),
                            seq = it.seq,
                            text = it.text,
                            startSec = it.startSec,
                            endSec = it.endSec,
                            isNotProficient = it.isNotProficient
                        )
                    }
                )
            }
            segments
        }
    }

    // Overwrites the local segments, then renumbers their sequence values.
    suspend fun syncSegmentsToRemote(
        materialId: Long,
        segments: List<Segment>
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            // Renumbering runs only after the overwrite succeeds; getOrThrow stops at the first
            // failure, which runCatching turns into the returned Result.
            overwriteLocalSegments(materialId, segments).getOrThrow()
            renormalizeSegmentSeq(materialId).getOrThrow()
        }
    }

}
