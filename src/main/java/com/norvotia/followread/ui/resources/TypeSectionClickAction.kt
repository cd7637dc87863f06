/*
 * Emits one ContentCard per item of a type section's row, keyed by content id so each card keeps
 * its state when the list reorders.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope

@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.typeSectionRowContent(
    items: List<com.norvotia.followread.api.models.FeaturedContentSummaryDto>,
    onContentClick: (Long) -> Unit
) {
    // Content ids must be unique within items, because lazy keys may not repeat.
    items(
        count = items.size,
        key = { idx -> items[idx].id },
        contentType = { _ -> null },
    ) { idx ->
        val c = items[idx]
        ContentCard(
            dto = c,
            onClick = { onContentClick(c.id) },
        )
    }
}
