/*
 * Wraps the confirm action of the order-removal dialog as a no-argument function object, so a
 * plain click handler can start the suspending MyOrdersRemove.
 */
package com.norvotia.followread.ui.me

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norvotia.followread.api.OrderDto
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MyOrdersConfirmRemove(
    private val scope: CoroutineScope,
    private val studyRepo: StudyRepository,
    private val pendingDelete: String,
    private val orders: SnapshotStateList<OrderDto>,
    private val context: Context,
    private val showDeleteConfirm: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The removal runs as a coroutine in the given scope, so invoke returns at once without
        // waiting for the result, and cancelling that scope also cancels the removal.
        scope.launch {
            MyOrdersRemove(
                studyRepo = studyRepo,
                pendingDelete = pendingDelete,
                orders = orders,
                context = context,
                showDeleteConfirm = showDeleteConfirm,
            )
        }
    }
}
