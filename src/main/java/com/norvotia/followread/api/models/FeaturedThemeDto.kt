/*
 * Describes one featured theme with its title, optional subtitle and cover, and its content as
 * both bare ids and entries carrying a display tag.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

data class FeaturedThemeDto(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("contentIds") val contentIds: List<Long> = emptyList(),
    @SerializedName("contents") val contents: List<FeaturedThemeContentDto> = emptyList()
)
