/*
 * Gives an order item's display title, using a fixed fallback label when productName is blank.
 */
package com.norvotia.followread.ui.me

import com.norvotia.followread.api.OrderItemDto

private object OrderProductTitleSelector : (OrderItemDto) -> CharSequence {
    override fun invoke(it: OrderItemDto): CharSequence = it.productName.ifBlank { "商品" }
}
