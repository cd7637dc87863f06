/*
 * Request body carrying a new password, plus an optional old password and SMS verification code
 * that default to null.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class SetOrChangePasswordBody(
    @SerializedName("newPassword") val newPassword: String,
    @SerializedName("oldPassword") val oldPassword: String? = null,
    @SerializedName("smsVerifyCode") val smsVerifyCode: String? = null,
)
