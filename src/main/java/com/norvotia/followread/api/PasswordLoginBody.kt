/*
 * Carries a phone number and password as the JSON body for password login.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class PasswordLoginBody(
    @SerializedName("phone") val phone: String,
    @SerializedName("password") val password: String,
)
