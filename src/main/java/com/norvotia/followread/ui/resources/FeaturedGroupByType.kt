package com.norvotia.followread.ui.resources

import com.norvotia.followread.api.models.FeaturedContentSummaryDto

// Grouping is done by the view model, without extra filters.
internal fun featuredGroupByType(
    viewModel: FeaturedViewModel
): (List<FeaturedContentSummaryDto>) -> LinkedHashMap<String, List<FeaturedContentSummaryDto>> =
    { cs -> LinkedHashMap(viewModel.groupByType(cs, null, null)) }
