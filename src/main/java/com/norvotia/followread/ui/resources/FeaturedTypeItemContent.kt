package com.norvotia.followread.ui.resources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norvotia.followread.api.models.FeaturedContentSummaryDto

// Renders one featured item as a card; the click callback is remembered per item.
class FeaturedTypeItemContent(private val items: List<FeaturedContentSummaryDto>, private val onContentClick: (FeaturedContentSummaryDto) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            // Keyed on both callback and item, so the lambda is rebuilt only when either changes
            // and ContentCard gets the same instance across recompositions.
            val onClick = remember(onContentClick, item) { { onContentClick(item) } }
            ContentCard(item, onClick)
    }
}
