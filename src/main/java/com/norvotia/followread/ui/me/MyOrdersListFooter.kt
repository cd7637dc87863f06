/*
 * Draws the bottom of the orders list: at most one of three states, placed between two fixed
 * spacers. The branches are checked in order. While a page is loading, a spinner is shown.
 * Otherwise, if more pages exist, a button runs MyOrdersLoadMore with the shared paging state.
 * Otherwise, a note that there are no more orders appears, but only when the list is not empty.
 * The page number, the hasMore, loading and loadingMore flags, and the error are all passed in as
 * mutable state, so the footer recomposes whenever that state changes.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.OrderDto
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.MyOrdersListFooter(
    orders: SnapshotStateList<OrderDto>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    scope: CoroutineScope,
    studyRepo: StudyRepository,
    pageSize: Int,
    page: MutableIntState,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    Spacer(Modifier.height(6.dp))
    // loadingMore is checked before hasMore, so the load-more button is hidden while a page is
    // loading and cannot start a second request.
    when {
        loadingMore.value -> Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            CircularProgressIndicator()
        }
        // The click handler is a MyOrdersLoadMore object built with the state holders themselves
        // rather than with snapshots of their values.
        hasMore.value -> Button(
            onClick = MyOrdersLoadMore(
                scope = scope,
                studyRepo = studyRepo,
                pageSize = pageSize,
                page = page,
                hasMore = hasMore,
                error = error,
                loading = loading,
                loadingMore = loadingMore,
                orders = orders,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("加载更多") }
        // When the list is empty and there are no more pages, no branch matches, so only the two
        // spacers are drawn.
        orders.isNotEmpty() -> Text(
            "没有更多订单了",
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            color = AppVisualTokens.caption,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(Modifier.height(16.dp))
}
