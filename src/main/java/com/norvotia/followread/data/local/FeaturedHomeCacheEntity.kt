/*
 * Works as a one-row table: id defaults to SINGLETON_ID, so each upsert made with the default
 * overwrites the previous home payload.
 */
package com.norvotia.followread.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "featured_home_cache")
data class FeaturedHomeCacheEntity(
    @PrimaryKey val id: Long = SINGLETON_ID,
    val version: Long,
    val payloadJson: String,
    val fetchedAt: Long
) {
    companion object {
        const val SINGLETON_ID: Long = 0L
    }
}
