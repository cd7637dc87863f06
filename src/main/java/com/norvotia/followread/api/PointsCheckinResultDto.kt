/*
 * Gson-mapped outcome of a check-in, holding its date, whether a reward was granted, the points
 * awarded, the new balance and the streak length.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class PointsCheckinResultDto(
  @SerializedName("checkinDate") val checkinDate: String? = null,
  @SerializedName("granted") val granted: Boolean = false,
  @SerializedName("rewardPoints") val rewardPoints: Int = 0,
  @SerializedName("pointsBalance") val pointsBalance: Int = 0,
  @SerializedName("continuousDays") val continuousDays: Int = 0
)
