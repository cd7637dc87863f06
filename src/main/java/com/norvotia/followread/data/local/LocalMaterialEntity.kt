/*
 * Records the local path for a material public id; createdAt defaults to the construction time in
 * milliseconds.
 */
package com.norvotia.followread.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_materials")
data class LocalMaterialEntity(
    @PrimaryKey val materialPublicId: String,
    val localPath: String,
    val createdAt: Long = System.currentTimeMillis()
)
