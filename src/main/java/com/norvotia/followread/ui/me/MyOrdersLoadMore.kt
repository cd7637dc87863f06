package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norvotia.followread.api.OrderDto
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The orders footer's "加载更多": appends the next page through the screen's own page loader. */
internal class MyOrdersLoadMore(
    private val scope: CoroutineScope,
    private val studyRepo: StudyRepository,
    private val pageSize: Int,
    private val page: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val orders: SnapshotStateList<OrderDto>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { loadOrdersPage(false, studyRepo, pageSize, page, hasMore, error, loading, loadingMore, orders) }
    }
}
