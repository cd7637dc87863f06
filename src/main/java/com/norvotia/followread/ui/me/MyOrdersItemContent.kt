/*
 * Renders one row of the orders list: the order card wrapped in a swipe-to-delete container.
 */
package com.norvotia.followread.ui.me

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.OrderDto

@Composable
fun LazyItemScope.MyOrdersItemContent(
    index: Int,
    items: List<OrderDto>,
    showDeleteConfirm: MutableState<String?>,
    view: View,
) {
    // The index must lie within items, or this lookup throws.
    val it = items[index]
    // A delete request only stores the order number in showDeleteConfirm to ask for confirmation,
    // without removing anything; a confirmed swipe plays a long-press haptic.
    SwipeToDeleteOrderItem(
        orderNo = it.orderNo,
        onDeleteRequest = { showDeleteConfirm.value = it.orderNo },
        onSwipeActionConfirmed = { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) },
    ) { MyOrderItem(it) }
}
