/*
 * Gson model for a pending invite bonus flag and its point amount.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class MyInvitePendingBonusDto(
    @SerializedName("pending") val pending: Boolean = false,
    @SerializedName("points") val points: Int = 0,
)
