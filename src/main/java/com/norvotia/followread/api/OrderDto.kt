/*
 * Holds one order as parsed from JSON, with its line items nested as OrderItemDto values.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

/**
 * Keys match property names; the status and timestamps stay raw strings and are not interpreted
 * here.
 */
data class OrderDto(
    @SerializedName("orderNo") val orderNo: String,
    @SerializedName("totalAmountCent") val totalAmountCent: Int,
    @SerializedName("status") val status: String,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("paidAt") val paidAt: String? = null,
    @SerializedName("items") val items: List<OrderItemDto> = emptyList(),
)
