/*
 * Describes a plan's id, code and name plus its limits, each bound to a same-named JSON key; the
 * four limit fields and sortOrder are nullable Ints, and only importQuotaSeconds has a default
 * (null).
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class MembershipPlanItem(
    @SerializedName("id") val id: Long,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
    @SerializedName("maxMaterials") val maxMaterials: Int?,
    @SerializedName("maxFileSizeMb") val maxFileSizeMb: Int?,
    @SerializedName("maxDurationMin") val maxDurationMin: Int?,
    @SerializedName("importQuotaSeconds") val importQuotaSeconds: Int? = null,
    @SerializedName("sortOrder") val sortOrder: Int?
)
