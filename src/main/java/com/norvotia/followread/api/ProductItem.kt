package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/** 产品目录 */
data class ProductItem(
    @SerializedName("id") val id: Long,
    @SerializedName("bizType") val bizType: String,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
    @SerializedName("priceCent") val priceCent: Int,
    @SerializedName("sortOrder") val sortOrder: Int? = null,
    @SerializedName("creditCount") val creditCount: Int? = null,
    @SerializedName("planCode") val planCode: String? = null,
    @SerializedName("durationType") val durationType: String? = null,
    @SerializedName("durationDays") val durationDays: Int? = null,
    @SerializedName("importSeconds") val importSeconds: Int? = null
)
