/*
 * Renders one content-type section: a label from ContentTypeMeta above a snapping horizontal row
 * of content cards whose scroll state is owned here. Each new contents list scrolls the row back
 * to the first card.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TypeSection(
    type: String,
    contents: List<com.norvotia.followread.api.models.FeaturedContentSummaryDto>,
    onContentClick: (Long) -> Unit
) {
    val rowState = rememberLazyListState()
    // Built on the same rowState as the row, so flings settle on item edges of this list.
    val snapping = rememberSnapFlingBehavior(lazyListState = rowState)

    Column(modifier = Modifier.padding(horizontal = 12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // labelOf turns the raw type key into the visible heading, and weight(1f) lets it fill
            // the row.
            Text(
                text = ContentTypeMeta.labelOf(type),
                style = AppFontStyles.title.copy(
                    color = UiTokens.Text.Primary,
                ),
                modifier = Modifier.weight(1f),
            )
        }

        // Keyed on the list itself, so the effect runs on first composition and again for every
        // list that is not equal to the previous one. An equal list returned by a refresh keeps
        // the current position.
        LaunchedEffect(contents) {
            rowState.scrollToItem(0)
        }

        LazyRow(
            state = rowState,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp),
            flingBehavior = snapping,
        ) {
            typeSectionRowContent(
                items = contents,
                onContentClick = onContentClick,
            )
        }
    }
}
