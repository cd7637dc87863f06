/*
 * Stores the segments of each material and edits single fields by segment id. Each update sets one
 * column, so edits made to other columns of that row are kept.
 */
package com.norvotia.followread.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SegmentDao {

    /**
     * REPLACE overwrites in full any segment whose id already exists, including its
     * isNotProficient flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<LocalSegmentEntity>)

    /**
     * Sorted by seq ascending; returns an empty list when the material has no segments.
     */
    @Query("SELECT * FROM local_segments WHERE materialPublicId = :materialPublicId ORDER BY seq")
    suspend fun getByMaterialPublicId(materialPublicId: String): List<LocalSegmentEntity>

    /**
     * An update for an id that does not exist changes no rows and raises no error.
     */
    @Query("UPDATE local_segments SET text = :text WHERE id = :segmentId")
    suspend fun updateText(segmentId: Long, text: String)

    @Query("UPDATE local_segments SET startSec = :startSec WHERE id = :segmentId")
    suspend fun updateStartSec(segmentId: Long, startSec: Double)

    @Query("UPDATE local_segments SET endSec = :endSec WHERE id = :segmentId")
    suspend fun updateEndSec(segmentId: Long, endSec: Double)

    @Query("UPDATE local_segments SET isNotProficient = :isNotProficient WHERE id = :segmentId")
    suspend fun updateIsNotProficient(segmentId: Long, isNotProficient: Boolean)

    @Query("DELETE FROM local_segments WHERE materialPublicId = :materialPublicId")
    suspend fun deleteByMaterialPublicId(materialPublicId: String)

    @Query("DELETE FROM local_segments WHERE id = :segmentId")
    suspend fun deleteById(segmentId: Long)

    @Query("DELETE FROM local_segments")
    suspend fun deleteAll()
}
