/*
 * Gson-mapped summary of one month's check-ins, holding the total days, the current streak and the
 * dates checked.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class PointsCheckinHistoryDto(
  @SerializedName("month") val month: String? = null,
  @SerializedName("totalCheckinDays") val totalCheckinDays: Int = 0,
  @SerializedName("continuousDays") val continuousDays: Int = 0,
  @SerializedName("checkedDates") val checkedDates: List<String> = emptyList()
)
