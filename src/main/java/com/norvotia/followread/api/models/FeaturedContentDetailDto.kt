package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * 精选内容详情。
 */
data class FeaturedContentDetailDto(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("title") val title: String = "",
    @SerializedName("titleEn") val titleEn: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("ageMin") val ageMin: Int? = null,
    @SerializedName("ageMax") val ageMax: Int? = null,
    @SerializedName("cefr") val cefr: String? = null,
    @SerializedName("contentType") val contentType: String = "",
    @SerializedName("durationLabel") val durationLabel: String? = null,
    @SerializedName("episodesLabel") val episodesLabel: String? = null,
    @SerializedName("intro") val intro: String = "",
    @SerializedName("recommendReason") val recommendReason: String = "",
    @SerializedName("howToPractice") val howToPractice: String? = null,
    @SerializedName("publisher") val publisher: String? = null,
    @SerializedName("tags") val tags: String? = null,
    @SerializedName("updatedAt") val updatedAt: Long? = null,
)
