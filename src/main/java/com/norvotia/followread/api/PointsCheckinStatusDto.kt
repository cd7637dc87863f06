/*
 * Gson-mapped check-in status for a date, holding whether it is already checked, today's reward
 * and the current streak.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class PointsCheckinStatusDto(
  @SerializedName("checkinDate") val checkinDate: String? = null,
  @SerializedName("checkedToday") val checkedToday: Boolean = false,
  @SerializedName("todayRewardPoints") val todayRewardPoints: Int = 0,
  @SerializedName("continuousDays") val continuousDays: Int = 0
)
