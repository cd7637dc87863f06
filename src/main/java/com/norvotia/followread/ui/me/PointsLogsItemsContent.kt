/*
 * Adds one PointsLogRow per entry of the logs state to a lazy list, reading the list once per
 * invocation. No key is given, so items are identified by their position.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.PointsExchangeLogDto

private class PointsLogsItemsContent(
    private val logs: MutableState<List<PointsExchangeLogDto>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val currentLogs = logs.value
        lazyColumn.items(
            count = currentLogs.size,
            contentType = { null },
        ) { index ->
            PointsLogRow(currentLogs[index])
        }
    }
}
