/*
 * Holds an invite code and its share URL, title and description under matching Gson keys; each
 * field defaults to an empty string.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class InviteSharePreviewDto(
    @SerializedName("inviteCode") val inviteCode: String = "",
    @SerializedName("shareUrl") val shareUrl: String = "",
    @SerializedName("shareTitle") val shareTitle: String = "",
    @SerializedName("shareDescription") val shareDescription: String = ""
)
