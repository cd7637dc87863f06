/*
 * A thin LazyItemScope wrapper that renders one content type's section by passing its arguments
 * unchanged to TypeSection.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norvotia.followread.api.models.FeaturedContentSummaryDto

@Composable
internal fun LazyItemScope.HomeBodyTypeItem(
    type: String,
    list: List<FeaturedContentSummaryDto>,
    onContentClick: (Long) -> Unit
) {
    TypeSection(type, list, onContentClick)
}
