/*
 * Holds one content item's summary as Gson reads it from JSON, with each property bound to the key
 * in its SerializedName annotation.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor; a missing key
 * then leaves id at 0, title and contentType empty, and the rest null.
 */
data class FeaturedContentSummaryDto(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("titleEn") val titleEn: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("ageMin") val ageMin: Int? = null,
    @SerializedName("ageMax") val ageMax: Int? = null,
    @SerializedName("cefr") val cefr: String? = null,
    @SerializedName("contentType") val contentType: String = "",
    @SerializedName("durationLabel") val durationLabel: String? = null,
    @SerializedName("episodesLabel") val episodesLabel: String? = null,
    @SerializedName("recommendReason") val recommendReason: String? = null,
    @SerializedName("tags") val tags: String? = null
)
