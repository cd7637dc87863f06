/*
 * Draws one featured theme as a full-width brand-coloured card with a title row and a subtitle;
 * when any of the theme's content ids resolve, a snapping horizontal row of mini cards follows.
 * Theme entries are joined to content summaries through resolvedContents, and ids missing from
 * that map are dropped. The caller supplies rowState, and the card resets it to the first item
 * only when the resolved selection changes.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvotia.followread.api.models.FeaturedThemeDto

@Composable
internal fun LazyItemScope.ThemeCard(
    theme: FeaturedThemeDto,
    resolvedContents: Map<Long, com.norvotia.followread.api.models.FeaturedContentSummaryDto>,
    rowState: LazyListState,
    onContentClick: (Long) -> Unit
) {
    // Recomputed only when the theme or the lookup map changes, and it keeps theme order.
    // Unresolved ids are skipped, so a theme listing ids 1, 2 and 3 with only 1 and 3 resolved
    // shows two entries.
    val selectedContents = remember(theme, resolvedContents) {
        theme.contents.mapNotNull { item ->
            val content = resolvedContents[item.contentId] ?: return@mapNotNull null
            // tag keeps the raw value, while displayTag holds the toDisplayCategory form shown on
            // the card.
            ThemeContentEntry(
                tag = item.displayTag,
                displayTag = toDisplayCategory(item.displayTag),
                content = content,
            )
        }
    }

    // fillParentMaxWidth makes each card as wide as the parent lazy list, with an 8 dp gap after
    // it.
    Column(
        modifier = Modifier
            .fillParentMaxWidth()
            .padding(end = 8.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(UiTokens.Surface.Brand)
            .padding(18.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title whatever space the icon leaves, so a long title
            // ellipsizes instead of pushing the icon out.
            Text(
                text = theme.title,
                style = AppFontStyles.headline.copy(
                    color = UiTokens.Surface.Paper,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowRight,
                contentDescription = "查看主题详情",
                tint = UiTokens.Surface.Paper,
            )
        }

        Spacer(Modifier.height(6.dp))

        Text(
            text = theme.subtitle.orEmpty(),
            style = AppFontStyles.bodyMd.copy(color = UiTokens.Text.InverseMuted),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        if (selectedContents.isNotEmpty()) {
            val snapping = rememberSnapFlingBehavior(lazyListState = rowState)

            // Hashes the resolved ids in theme order. For ids [5, 7, 9] with 7 unresolved it
            // hashes [5, 9], so a reorder or a newly resolved id changes the key.
            val selectionKey = theme.contents.map { it.contentId }.filter { it in resolvedContents }.hashCode()
            // Kept across configuration changes, so a restored card keeps its scroll position for
            // the same selection.
            val shownKey = rememberSaveable { mutableStateOf<Int?>(null) }
            LaunchedEffect(selectionKey) {
                // Scrolls only when the selection differs from the last one shown. On first
                // composition shownKey is null, so the row starts at item 0.
                if (shownKey.value != selectionKey) rowState.scrollToItem(0)
                shownKey.value = selectionKey
            }

            Spacer(Modifier.height(10.dp))

            LazyRow(
                state = rowState,
                modifier = Modifier
                    .background(
                        color = UiTokens.Surface.Paper,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                flingBehavior = snapping,
            ) {
                themeCardLazyRowContent(
                    selectedContents = selectedContents,
                    onContentClick = onContentClick,
                )
            }
        }
    }
}
