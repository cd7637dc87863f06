/*
 * Gson fills these read-only fields of one points exchange rule from the JSON keys named in each
 * @SerializedName.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/**
 * A missing sortOrder ends up as 0.
 */
data class PointsExchangeRuleDto(
    @SerializedName("id") val id: Long,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
    @SerializedName("costPoints") val costPoints: Int,
    @SerializedName("importSeconds") val importSeconds: Int,
    @SerializedName("sortOrder") val sortOrder: Int = 0,
)
