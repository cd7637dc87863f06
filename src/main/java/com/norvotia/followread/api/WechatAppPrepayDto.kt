/*
 * Holds the string fields of a WeChat app payment request, plus an order number, for Gson to map
 * to and from JSON.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName repeats its property's name, so the JSON key stays fixed even if the
 * property is renamed.
 */
data class WechatAppPrepayDto(
    @SerializedName("appId") val appId: String,
    @SerializedName("partnerId") val partnerId: String,
    @SerializedName("prepayId") val prepayId: String,
    @SerializedName("packageValue") val packageValue: String,
    @SerializedName("nonceStr") val nonceStr: String,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("sign") val sign: String,
    @SerializedName("orderNo") val orderNo: String,
)
