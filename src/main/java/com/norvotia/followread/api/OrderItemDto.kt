/*
 * Describes one line of an order, nested inside OrderDto's items list.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/**
 * Every field is required here; prices and amounts are plain integers, not decimals.
 */
data class OrderItemDto(
    @SerializedName("bizType") val bizType: String,
    @SerializedName("productCode") val productCode: String,
    @SerializedName("productName") val productName: String,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("unitPriceCent") val unitPriceCent: Int,
    @SerializedName("amountCent") val amountCent: Int,
)
