package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/**
 * The backend's envelope around every payload: code 0 is success, anything else carries a
 * message and, for some failures, a business code (e.g. APP_FORCE_UPDATE_REQUIRED).
 */
data class ApiResponse<T>(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null,
    @SerializedName("bizCode") val bizCode: String? = null,
) {
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean get() = code == 0

    fun isSuccess(): Boolean = code == 0
}
