/*
 * Emits a theme card's row items, one mini card per selected entry, each keyed by its content id.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember

@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.themeCardLazyRowContent(
    selectedContents: List<ThemeContentEntry>,
    onContentClick: (Long) -> Unit
) {
    // Lazy list keys must be unique, so selectedContents may hold each content id at most once.
    items(
        count = selectedContents.size,
        key = { idx -> selectedContents[idx].content.id },
        contentType = { _ -> null },
    ) { idx ->
        val item = selectedContents[idx]
        // The click lambda is remembered per callback and entry, so recompositions reuse the same
        // instance.
        val onClick = remember(onContentClick, item) { { onContentClick(item.content.id) } }
        ThemeContentMiniCard(
            dto = item.content,
            displayTag = item.displayTag,
            onClick = onClick,
        )
    }
}
