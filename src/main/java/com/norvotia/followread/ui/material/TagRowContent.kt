/*
 * Fills a lazy list with one filter chip per tag from the current UI state, marking a chip
 * selected when its id is in the selected set. Clicking a chip reloads materials through the view
 * model. The highlight changes only when new UI state arrives, since the chips keep no selection
 * of their own.
 */
package com.norvotia.followread.ui.material

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import com.norvotia.followread.ui.theme.AppVisualTokens

internal class TagRowContent(
    private val uiState: State<MaterialListUiState>,
    private val viewModel: MaterialListViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val tagsState = uiState.value
        val selectedTags = tagsState.selectedTagIds
        val filters = tagsState.tags
        // Tag ids serve as item keys, so they must be unique within the list; a duplicate key
        // makes Compose throw.
        scope.items(filters, key = { it.id }) { filter ->
            val isSelected = selectedTags?.contains(filter.id) == true
            FilterChip(
                selected = isSelected,
                // Tapping a selected tag clears the filter; otherwise filter by that tag alone
                onClick = { viewModel.loadMaterials(if (isSelected) null else listOf(filter.id)) },
                label = { Text(filter.name) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = AppVisualTokens.cardBackground,
                    labelColor = AppVisualTokens.body,
                    selectedContainerColor = AppVisualTokens.primary,
                    selectedLabelColor = AppVisualTokens.cardBackground
                )
            )
        }
    }
}
