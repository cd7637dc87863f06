/*
 * Gson model holding invite relation counts and the list of invite relation items, which is empty
 * by default.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class MyInviteRelationsDto(
    @SerializedName("totalCount") val totalCount: Long = 0,
    @SerializedName("rewardedCount") val rewardedCount: Long = 0,
    @SerializedName("pendingPhoneCount") val pendingPhoneCount: Long = 0,
    @SerializedName("items") val items: List<InviteRelationItemDto> = emptyList(),
)
