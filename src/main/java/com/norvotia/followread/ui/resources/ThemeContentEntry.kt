package com.norvotia.followread.ui.resources

import com.norvotia.followread.api.models.FeaturedContentSummaryDto

/**
 * 将某条主题学习内容和其展示标签组合在一起。
 */
internal data class ThemeContentEntry(
    val content: FeaturedContentSummaryDto,
    val displayTag: String?,
    val tag: String? = null,
)
