/*
 * Models a named tag within a category, as listed in Material.tags.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * sortOrder is nullable, so a payload may omit it.
 */
data class Tag(
    @SerializedName("id") val id: Long,
    @SerializedName("category") val category: String,
    @SerializedName("name") val name: String,
    @SerializedName("sortOrder") val sortOrder: Int? = null,
)
