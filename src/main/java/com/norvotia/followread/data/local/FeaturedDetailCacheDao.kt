/*
 * Key-value access to cached featured detail payloads, keyed by content id. An upsert replaces any
 * existing row with the same id.
 */
package com.norvotia.followread.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FeaturedDetailCacheDao {

    /**
     * Returns null on a cache miss.
     */
    @Query("SELECT * FROM featured_detail_cache WHERE contentId = :contentId LIMIT 1")
    suspend fun get(contentId: Long): FeaturedDetailCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: FeaturedDetailCacheEntity)

    @Query("DELETE FROM featured_detail_cache WHERE contentId = :contentId")
    suspend fun deleteById(contentId: Long)

    /**
     * Clears every cached detail row, whatever its content id.
     */
    @Query("DELETE FROM featured_detail_cache")
    suspend fun deleteAll()
}
