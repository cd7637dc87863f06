/*
 * Profile update body with a required nickname and an avatar URL that defaults to empty.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class UpdateProfileBody(
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatarUrl") val avatarUrl: String = "",
)
