package com.norvotia.followread.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows link to a material only through the materialPublicId string.
 */
@Entity(tableName = "local_segments")
data class LocalSegmentEntity(
    @PrimaryKey val id: Long,
    val materialPublicId: String,
    val seq: Int,
    val text: String,
    val startSec: Double,
    val endSec: Double,
    val isNotProficient: Boolean = false
)
