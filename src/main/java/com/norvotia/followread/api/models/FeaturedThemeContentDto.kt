/*
 * Pairs a content id with an optional display tag, as one entry in a theme's contents list.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

data class FeaturedThemeContentDto(
    @SerializedName("contentId") val contentId: Long = 0,
    @SerializedName("displayTag") val displayTag: String? = null
)
