/*
 * Request body for a points exchange, naming the rule and a request number.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class PointsExchangeBody(
  @SerializedName("ruleId") val ruleId: Long,
  @SerializedName("requestNo") val requestNo: String
)
