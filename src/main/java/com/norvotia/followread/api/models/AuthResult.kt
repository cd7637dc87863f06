/*
 * Gson model of a sign-in payload: the access and refresh token pair, an optional lifetime, and
 * the signed-in user.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

data class AuthResult(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("expiresIn") val expiresIn: Long? = null,
    @SerializedName("user") val user: User,
)
