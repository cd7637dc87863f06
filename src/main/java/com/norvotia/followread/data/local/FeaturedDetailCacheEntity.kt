/*
 * Holds one cached detail payload per content id as raw JSON, with updatedAt and fetchedAt values.
 */
package com.norvotia.followread.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "featured_detail_cache")
data class FeaturedDetailCacheEntity(
    @PrimaryKey val contentId: Long,
    val updatedAt: Long,
    val payloadJson: String,
    val fetchedAt: Long
)
