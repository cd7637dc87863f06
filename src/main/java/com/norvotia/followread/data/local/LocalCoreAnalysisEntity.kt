/*
 * Stores one analysis JSON per material public id; updatedAt defaults to the time the entity is
 * constructed.
 */
package com.norvotia.followread.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_core_analysis")
data class LocalCoreAnalysisEntity(
    @PrimaryKey val materialPublicId: String,
    val json: String,
    val updatedAt: Long = System.currentTimeMillis()
)
