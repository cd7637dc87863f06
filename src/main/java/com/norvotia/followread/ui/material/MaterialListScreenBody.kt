/*
 * Shows the material list screen: a centered spinner during the first load, otherwise a scrolling
 * column with an optional row of tag chips, one row per material, and a spacer when there are no
 * items. Every value comes from uiState, so each new state redraws the body; chip taps ask the
 * view model to reload, and item taps pass the material id to the caller.
 */
package com.norvotia.followread.ui.material

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * uiState.value is read during composition, so any state change redraws this body, while the
 * scroll position lives in the listState that the caller passes in.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun MaterialListScreenBody(
    listState: LazyListState,
    uiState: State<MaterialListUiState>,
    viewModel: MaterialListViewModel,
    onMaterialClick: (Long) -> Unit
) {
    // The spinner takes the place of the list only while nothing is loaded yet; a reload that
    // already has items keeps the old list on screen.
    if (uiState.value.isLoading && uiState.value.items.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = AppVisualTokens.screenHorizontalPadding),
            state = listState,
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(AppVisualTokens.listItemSpacing)
        ) {
            // Tags header
            if (uiState.value.tags.isNotEmpty()) {
                item(key = "tags_header") {
                    Spacer(modifier = Modifier.height(AppVisualTokens.screenVerticalPadding))
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Tag ids serve as keys, so they must be unique within the row; a chip is
                        // selected only when selectedTagIds is non-null and contains its id.
                        items(uiState.value.tags, key = { it.id }) { tag ->
                            val isSelected = uiState.value.selectedTagIds?.contains(tag.id) == true
                            // Tapping a selected chip sends null, and tapping any other chip sends
                            // a list holding only this id, so a reload gets at most one tag.
                            FilterChip(
                                selected = isSelected,
                                onClick = {
                                    viewModel.loadMaterials(if (isSelected) null else listOf(tag.id))
                                },
                                label = { Text(tag.name) }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))
                }
            }

            // Material Items
            items(uiState.value.items, key = { it.id }) { material ->
                MaterialItem(
                    material = material,
                    onClick = { onMaterialClick(material.id) }
                )
            }

            // When items is empty, this spacer keeps at least one entry in the column.
            if (uiState.value.items.isEmpty()) {
                item(key = "empty_state_spacer") {
                    // Empty state placeholder
                    Spacer(modifier = Modifier.height(AppVisualTokens.sectionSpacing))
                }
            }
        }
    }
}
