/*
 * Bundles the featured home payload: a version number plus theme and content lists, each empty
 * when absent.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

data class FeaturedHomeDto(
    @SerializedName("version") val version: Long = 0,
    @SerializedName("themes") val themes: List<FeaturedThemeDto> = emptyList(),
    @SerializedName("contents") val contents: List<FeaturedContentSummaryDto> = emptyList()
)
