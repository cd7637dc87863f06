package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/** Alipay app-pay order string signed by the backend, handed to the Alipay SDK as is. */
data class AlipayAppPayDto(
    @SerializedName("orderString") val orderString: String,
    @SerializedName("orderNo") val orderNo: String? = null,
)
