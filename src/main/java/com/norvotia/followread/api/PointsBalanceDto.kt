/*
 * Holds a user's points totals as read from JSON.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can use the no-argument constructor and absent keys keep
 * these defaults.
 */
data class PointsBalanceDto(
    @SerializedName("balance") val balance: Int = 0,
    @SerializedName("totalEarned") val totalEarned: Int = 0,
    @SerializedName("totalSpent") val totalSpent: Int = 0,
    @SerializedName("totalExpired") val totalExpired: Int = 0,
    @SerializedName("expiringSoonPoints") val expiringSoonPoints: Int = 0,
    @SerializedName("expiringSoonDays") val expiringSoonDays: Int = 7,
    @SerializedName("nearestExpireAt") val nearestExpireAt: String? = null,
)
