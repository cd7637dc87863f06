/*
 * Request body that pairs a phone number with its verification code.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class BindPhoneBody(
    @SerializedName("phone") val phone: String,
    @SerializedName("verifyCode") val verifyCode: String
)
