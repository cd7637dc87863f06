/*
 * Request body for an order, naming a business type and product code.
 */
package com.norvotia.followread.api

data class CreateOrderBody(
    val bizType: String,
    val productCode: String
)
