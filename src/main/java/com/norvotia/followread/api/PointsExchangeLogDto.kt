/*
 * Gson-mapped entry of a points log, holding the points change, its reason, business number and
 * remark, and its creation and expiry times as strings.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class PointsExchangeLogDto(
  @SerializedName("changePoints") val changePoints: Int,
  @SerializedName("reason") val reason: String? = null,
  @SerializedName("bizNo") val bizNo: String? = null,
  @SerializedName("remark") val remark: String? = null,
  @SerializedName("createdAt") val createdAt: String? = null,
  @SerializedName("expireAt") val expireAt: String? = null
)
