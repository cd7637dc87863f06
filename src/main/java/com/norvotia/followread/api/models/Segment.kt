/*
 * Models one timed text segment of a material, parsed from JSON by Gson.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * startSec and endSec are Doubles, so offsets can be fractional.
 */
data class Segment(
    @SerializedName("id") val id: Long,
    @SerializedName("seq") val seq: Int,
    @SerializedName("text") val text: String,
    @SerializedName("startSec") val startSec: Double,
    @SerializedName("endSec") val endSec: Double,
    @SerializedName("isNotProficient") val isNotProficient: Boolean = false,
)
