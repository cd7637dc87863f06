/*
 * Fills a LazyColumn for the import quota detail screen. It always adds a summary card first. If
 * there are batches, it adds a header row and one BatchRow per batch. If there are none, it adds a
 * single placeholder text.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvotia.followread.api.models.ImportQuotaDetail

/**
 * Plain LazyListScope receiver that a LazyColumn content lambda can delegate to. It holds only the
 * nullable detail, so a null detail simply renders the empty state.
 */
private class LazyColumnContent(
    private val detail: ImportQuotaDetail?,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The summary always comes first, even when detail is null, so SummaryCard must accept a
        // null value.
        lazyColumn.item {
            SummaryCard(d = detail)
        }
        // A null detail and a null batch list both become an empty list, so both cases take the
        // placeholder branch below.
        val batches = detail?.batches.orEmpty()
        // The header row is added only alongside real rows, so an empty list never shows a header
        // with nothing beneath it.
        if (batches.isNotEmpty()) {
            lazyColumn.item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Inventory2,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "次数批次列表（即将过期的优先使用）",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.outline,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
            // Keys must be unique within the list. For example, a batch at index 2 with no id gets
            // the key "batch-2". Rows with an id keep the same key when their position changes.
            lazyColumn.items(
                count = batches.size,
                // Batches without an id fall back to a string key built from their position.
                key = { idx -> batches[idx].id ?: "batch-$idx" },
            ) { idx ->
                BatchRow(batches[idx])
            }
        } else {
            // Shown whenever there are no batches, including while detail is still null.
            lazyColumn.item {
                Text(
                    "暂无次数批次（新用户导入后可查看）",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.outline,
                )
            }
        }
    }
}
