/*
 * Access to the single cached home payload row. Upsert overwrites it, and get looks up the fixed
 * singleton id by default.
 */
package com.norvotia.followread.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FeaturedHomeCacheDao {

    @Query("SELECT * FROM featured_home_cache WHERE id = :id LIMIT 1")
    suspend fun get(id: Long = FeaturedHomeCacheEntity.SINGLETON_ID): FeaturedHomeCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: FeaturedHomeCacheEntity)

    /**
     * Removes the row, so the next get returns null.
     */
    @Query("DELETE FROM featured_home_cache")
    suspend fun deleteAll()
}
