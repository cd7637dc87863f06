/*
 * Draws the list row at a given index by passing that message and the shared action callback to
 * SysMessageCard.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norvotia.followread.api.SysMessageItemDto

internal class SysMessageItemContent(
    private val items: List<SysMessageItemDto>,
    private val onActionClick: (SysMessageItemDto) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // items[index] throws if the index is out of range, so the list's item count must equal
        // items.size.
        SysMessageCard(item = items[index], onActionClick = onActionClick)
    }
}
