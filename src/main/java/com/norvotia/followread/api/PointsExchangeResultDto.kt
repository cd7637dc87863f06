/*
 * Gson-mapped reply to an exchange, echoing the request number with the points spent, the seconds
 * gained, the remaining balance and the total seconds.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class PointsExchangeResultDto(
  @SerializedName("requestNo") val requestNo: String,
  @SerializedName("costPoints") val costPoints: Int,
  @SerializedName("importSeconds") val importSeconds: Int,
  @SerializedName("pointsBalance") val pointsBalance: Int,
  @SerializedName("totalImportSeconds") val totalImportSeconds: Int
)
