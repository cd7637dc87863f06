/*
 * Builds the home feed's lazy list: the themes item comes first, then one section item per content
 * type, ordered by ContentTypeMeta rank rather than by grouping order.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.lazy.LazyListScope
import com.norvotia.followread.api.models.FeaturedHomeDto

internal fun LazyListScope.HomeBody(
    home: FeaturedHomeDto,
    groupByType: (List<com.norvotia.followread.api.models.FeaturedContentSummaryDto>) -> LinkedHashMap<String, List<com.norvotia.followread.api.models.FeaturedContentSummaryDto>>,
    onContentClick: (Long) -> Unit
) {
    item { HomeBodyThemesItem(home, onContentClick) }

    val groupedByType: Map<String, List<com.norvotia.followread.api.models.FeaturedContentSummaryDto>> =
        groupByType(home.contents)

    // Sorting the keys discards the map's insertion order, but sortedBy is stable, so types of
    // equal rank keep their grouping order.
    val types: List<String> = groupedByType.keys.sortedBy { ContentTypeMeta.orderOf(it) }

    for (t in types) {
        val list = groupedByType[t] ?: emptyList<com.norvotia.followread.api.models.FeaturedContentSummaryDto>()
        item(key = "type_$t") { HomeBodyTypeItem(t, list, onContentClick) }
    }
}
