package com.norvotia.followread.ui.resources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norvotia.followread.api.models.FeaturedHomeDto

/**
 * Renders the themes row for one home payload. The id index is rebuilt only when the home object
 * changes.
 */
@Composable
internal fun LazyItemScope.HomeBodyThemesItem(
    home: FeaturedHomeDto,
    onContentClick: (Long) -> Unit
) {
    val themes = home.themes
    // Index contents by id so theme cards can resolve their selections
    val contentsById = remember(home) { home.contents.associateBy { it.id } }
    ThemesRow(themes, contentsById, onContentClick)
}
