/*
 * Maps a material public id to its local path. Insert with REPLACE overwrites an existing mapping,
 * and a lookup returns null when there is none.
 */
package com.norvotia.followread.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocalMaterialDao {

    @Query("SELECT * FROM local_materials WHERE materialPublicId = :materialPublicId LIMIT 1")
    suspend fun getByMaterialPublicId(materialPublicId: String): LocalMaterialEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: LocalMaterialEntity)

    @Query("DELETE FROM local_materials WHERE materialPublicId = :materialPublicId")
    suspend fun deleteByMaterialPublicId(materialPublicId: String)

    /**
     * Clears every mapping; this query leaves the segment and analysis tables as they are.
     */
    @Query("DELETE FROM local_materials")
    suspend fun deleteAll()
}
