/*
 * Reads, replaces and deletes the analysis JSON kept for each material public id. With REPLACE,
 * inserting for an id that already has a row overwrites that row.
 */
package com.norvotia.followread.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CoreAnalysisDao {

    /**
     * Returns null when no analysis is stored for the id.
     */
    @Query("SELECT json FROM local_core_analysis WHERE materialPublicId = :materialPublicId LIMIT 1")
    suspend fun getJsonByMaterialPublicId(materialPublicId: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: LocalCoreAnalysisEntity)

    @Query("DELETE FROM local_core_analysis WHERE materialPublicId = :materialPublicId")
    suspend fun deleteByMaterialPublicId(materialPublicId: String)

    @Query("DELETE FROM local_core_analysis")
    suspend fun deleteAll()
}
