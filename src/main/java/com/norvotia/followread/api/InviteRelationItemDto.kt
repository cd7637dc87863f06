/*
 * One invite relation: invitee nickname, masked phone, channel, reward state and creation time,
 * keyed by relationId.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so fields absent from the JSON stay 0, empty or null.
 */
data class InviteRelationItemDto(
    @SerializedName("relationId") val relationId: Long = 0,
    @SerializedName("inviteeNickname") val inviteeNickname: String? = null,
    @SerializedName("inviteePhoneMasked") val inviteePhoneMasked: String = "",
    @SerializedName("channel") val channel: String = "",
    @SerializedName("rewardState") val rewardState: String = "",
    @SerializedName("createdAt") val createdAt: String? = null
)
