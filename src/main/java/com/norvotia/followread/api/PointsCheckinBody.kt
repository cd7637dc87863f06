/*
 * Wraps a single proof string as the JSON body for a points check-in.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class PointsCheckinBody(
    @SerializedName("proof") val proof: String,
)
