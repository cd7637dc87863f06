/*
 * Hides an order from the user's list through the repository, then reflects the result in the
 * local list, the confirmation state and a toast.
 */
package com.norvotia.followread.ui.me

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norvotia.followread.api.OrderDto
import com.norvotia.followread.data.StudyRepository

internal suspend fun MyOrdersRemove(
    studyRepo: StudyRepository,
    pendingDelete: String,
    orders: SnapshotStateList<OrderDto>,
    context: Context,
    showDeleteConfirm: MutableState<String?>,
) {
    studyRepo.hideMyOrderFromList(pendingDelete)
        .onSuccess {
            // The local list changes only after the repository call succeeds; if the order is no
            // longer in the list, idx is -1 and nothing is removed.
            val idx = orders.indexOfFirst { o -> o.orderNo == pendingDelete }
            if (idx >= 0) {
                orders.removeAt(idx)
            }
            showDeleteConfirm.value = null
            Toast.makeText(context, "已移除", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            // On failure showDeleteConfirm is left unchanged, so the confirmation stays open, and
            // the toast shows the exception message or the fixed fallback text when the message is
            // null.
            Toast.makeText(context, it.message ?: "移除失败", Toast.LENGTH_SHORT).show()
        }
}
