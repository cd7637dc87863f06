/*
 * Fills a lazy list with one TagChip per tag, in list order; an empty tag list adds no items.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/** 详情页标签横向列表 */
internal class TagRowContent(
    private val tags: List<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.run {
            items(tags) { tag ->
                TagChip(tag)
            }
        }
    }
}
