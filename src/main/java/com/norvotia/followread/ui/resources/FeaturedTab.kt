/*
 * Shows the featured tab. It calls the view model's entry hook, watches its home state, and shows
 * a spinner, an error with a retry button, or the featured home body. The body is one LazyColumn:
 * a themes section first, then one section for each content type. Theme cards find their contents
 * by id in the home's flat content list. Every card type draws the same gradient header, with the
 * cover image on top when one exists, and clicks pass only a content id back to the caller.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvotia.followread.api.models.FeaturedContentSummaryDto
import com.norvotia.followread.api.models.FeaturedHomeDto
import com.norvotia.followread.api.models.FeaturedThemeDto
import com.norvotia.followread.ui.components.PrimaryHeaderPage
import com.norvotia.followread.ui.theme.AppVisualTokens

@Composable
fun FeaturedTab(
    viewModel: FeaturedViewModel,
    onContentClick: (Long) -> Unit,
) {
    // The key is Unit, so onEntered runs when the tab enters composition, and again only after it
    // leaves and comes back. It does not run on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.onEntered()
    }
    // Reads the state flow through a delegate, so each new home state from the view model
    // recomposes this function and picks the branch again.
    val state by viewModel.homeState.collectAsState()
    PrimaryHeaderPage(title = "精选") {
        // The Error branch retries with a forced refresh. Any state not matched here
        // renders nothing inside the header page.
        when (val s = state) {
            is FeaturedViewModel.HomeState.Loading ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }

            is FeaturedViewModel.HomeState.Error ->
                ErrorRetry(s.message) { viewModel.refresh() }

            is FeaturedViewModel.HomeState.Content -> HomeBody(s.home, onContentClick, featuredGroupByType(viewModel))
            else -> Unit
        }
    }
}

/**
 * Takes the grouping function as a parameter instead of the view model. The empty check, the theme
 * row and the type sections all read the same home snapshot passed in here.
 */
@Composable
private fun HomeBody(
    home: FeaturedHomeDto,
    onContentClick: (Long) -> Unit,
    groupByType: (List<FeaturedContentSummaryDto>) -> LinkedHashMap<String, List<FeaturedContentSummaryDto>>,
) {
    // The whole tab shows the placeholder without a list only when both lists are empty. With
    // themes but no contents, the list still renders and the placeholder appears below the themes.
    if (home.contents.isEmpty() && home.themes.isEmpty()) {
        EmptyView("精选内容准备中，敬请期待")
        return
    }
    // Nothing is remembered here, so the grouping runs again on every recomposition of this
    // function.
    val grouped = groupByType(home.contents)

    // Only the bottom gets 88.dp beyond the standard vertical padding, so the last section can
    // scroll further up than the first section starts.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = AppVisualTokens.screenVerticalPadding,
            bottom = AppVisualTokens.screenVerticalPadding + 88.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(AppVisualTokens.sectionSpacing),
    ) {
        if (home.themes.isNotEmpty()) {
            item {
                // Builds an id-to-content map from the flat list, so a theme can show only
                // contents that are also in home.contents. If two contents share an id, the later
                // one wins.
                ThemesRow(home.themes, home.contents.associateBy { it.id }, onContentClick)
            }
        }

        // Keys are sorted in natural string order, so the insertion order of the returned
        // LinkedHashMap does not decide section order. For example, keys "b", "a" come out as "a",
        // "b".
        val groupedTypeKeys = grouped.keys.sortedBy { it }
        // True only if at least one group has an entry. A map whose keys all point to empty lists
        // counts as having no contents.
        val hasContents = groupedTypeKeys.any { type -> grouped[type]?.isNotEmpty() == true }
        // Example: no contents and one theme. The early return is skipped, the themes row shows,
        // and then this placeholder shows below it.
        if (!hasContents) {
            item {
                EmptyView("精选内容准备中，敬请期待")
            }
        } else {
            groupedTypeKeys.forEach { typeKey ->
                val contents = grouped[typeKey].orEmpty()
                // Empty groups are skipped one by one, so a type with no entries gets no section
                // and no title.
                if (contents.isNotEmpty()) {
                    item {
                        TypeSection(typeKey, contents, onContentClick)
                    }
                }
            }
        }
    }
}

/**
 * Themes go in a plain Column, not a lazy list, so every theme card is composed at once inside the
 * one outer LazyColumn item. The section title sits above the cards, which are spaced 12.dp apart.
 */
@Composable
internal fun ThemesRow(
    themes: List<FeaturedThemeDto>,
    contentsById: Map<Long, FeaturedContentSummaryDto>,
    onContentClick: (Long) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        SectionTitle("精选专题")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppVisualTokens.screenHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            themes.forEach { theme ->
                ThemeCard(
                    theme = theme,
                    contentsById = contentsById,
                    onContentClick = onContentClick,
                )
            }
        }
    }
}

@Composable
private fun ThemeCard(
    theme: FeaturedThemeDto,
    contentsById: Map<Long, FeaturedContentSummaryDto>,
    onContentClick: (Long) -> Unit,
) {
    // Tagged theme contents take precedence; otherwise fall back to the plain id list.
    val themeContents = remember(theme, contentsById) {
        // The branch is chosen by whether theme.contents is non-empty, not by whether its entries
        // resolve. If it has entries but none match contentsById, the result is empty and
        // contentIds is never read.
        when {
            // Ids missing from contentsById are dropped without notice, and order follows the
            // theme. For example, ids [1, 2, 3] with only 1 and 3 in the map give two entries, 1
            // then 3.
            theme.contents.isNotEmpty() ->
                theme.contents.mapNotNull { item ->
                    contentsById[item.contentId]?.let { dto ->
                        ThemeContentEntry(content = dto, displayTag = item.displayTag)
                    }
                }
            else ->
                theme.contentIds.mapNotNull { id ->
                    contentsById[id]?.let { dto -> ThemeContentEntry(content = dto, displayTag = null) }
                }
        }
    }

    // With zero tonal elevation the surface colour stays as is, and the only depth comes from the
    // shadow elevation token.
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(AppVisualTokens.featureHeroRadius),
        tonalElevation = 0.dp,
        shadowElevation = AppVisualTokens.cardShadowElevation,
    ) {
        Column(modifier = Modifier) {
            // The gradient is always painted. A non-blank cover fills the box on top of it;
            // otherwise the title is centred over the gradient.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                AppVisualTokens.primaryGradientTop,
                                AppVisualTokens.primaryGradientBottom,
                            )
                        )
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                if (!theme.coverUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = theme.coverUrl,
                        contentDescription = theme.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // The title shows here only in place of a cover. It appears again, on one
                    // line, in the text block below.
                    Text(
                        text = theme.title,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(12.dp),
                    )
                }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Text(
                    text = theme.title,
                    color = AppVisualTokens.heading,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank subtitle is treated like a missing one, so no stray 4.dp spacer is left.
                if (!theme.subtitle.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = theme.subtitle,
                        color = AppVisualTokens.caption,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The count shown is the number of resolved entries, not the number of ids listed
                // on the theme. With the example above, the label says 2.
                if (themeContents.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "专题内素材 ${themeContents.size} 个（左右滑动查看）",
                        color = AppVisualTokens.body,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Each entry becomes its own lazy item with no key, so items are identified by
                    // position within the row.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        themeContents.forEach { entry ->
                            item {
                                ThemeContentMiniCard(
                                    dto = entry.content,
                                    displayTag = entry.displayTag,
                                    onClick = { onContentClick(entry.content.id) },
                                )
                            }
                        }
                    }
                } else {
                    // Shown both when the theme lists nothing and when none of its references
                    // resolved against the home contents.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "该专题暂未关联可展示素材",
                        color = AppVisualTokens.caption,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Fixed at 136.dp wide so several fit side by side in the theme's horizontal row. The whole
 * surface is the click target.
 */
@Composable
internal fun ThemeContentMiniCard(
    dto: FeaturedContentSummaryDto,
    displayTag: String?,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .width(136.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = Color.White,
        border = BorderStroke(1.dp, AppVisualTokens.border),
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                AppVisualTokens.primaryGradientTop,
                                AppVisualTokens.primaryGradientBottom,
                            )
                        )
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Without a cover only the gradient shows. Unlike the theme and content cards,
                // there is no text fallback in the header.
                if (!dto.coverUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = dto.coverUrl,
                        contentDescription = dto.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // Declared after the image, so the tag is drawn on top of it in the top-left
                // corner. The 999.dp corner radius is far more than half the pill's height, which
                // gives fully rounded ends.
                if (!displayTag.isNullOrBlank()) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(6.dp),
                        shape = RoundedCornerShape(999.dp),
                        color = Color(0xCC111827),
                    ) {
                        Text(
                            text = displayTag,
                            color = Color.White,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            Text(
                text = dto.title,
                color = AppVisualTokens.heading,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * A content card with a fixed 160.dp width, made for horizontal layouts. Its gradient header falls
 * back to initials when there is no cover.
 */
@Composable
internal fun ContentCard(dto: FeaturedContentSummaryDto, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .width(160.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        shadowElevation = AppVisualTokens.cardShadowElevation,
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(110.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                AppVisualTokens.primaryGradientTop,
                                AppVisualTokens.primaryGradientBottom,
                            )
                        )
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                if (!dto.coverUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = dto.coverUrl,
                        contentDescription = dto.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Uses titleEn when it is non-null, otherwise title. It takes at most two
                    // characters and uppercases them: titleEn "moon" gives "MO", and a
                    // one-character title gives just that character.
                    val initials = (dto.titleEn ?: dto.title).take(2).uppercase()
                    Text(
                        text = initials,
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
            Column(modifier = Modifier.padding(10.dp)) {
                Text(
                    text = dto.title,
                    color = AppVisualTokens.heading,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Same blank-means-absent rule as the theme subtitle, so a missing reason leaves
                // no extra spacing.
                if (!dto.recommendReason.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = dto.recommendReason,
                        color = AppVisualTokens.caption,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The age range shows only when both bounds exist; 3 and 6 render as "3-6岁",
                    // and one bound alone shows nothing. If neither pill applies, the row is empty
                    // but the 6.dp spacer above it stays.
                    if (dto.ageMin != null && dto.ageMax != null) {
                        TinyPill("${dto.ageMin}-${dto.ageMax}岁")
                    }
                    if (!dto.cefr.isNullOrBlank()) {
                        TinyPill(dto.cefr)
                    }
                }
            }
        }
    }
}

/**
 * Small tag chip used for the age range and CEFR level. Its inner padding sets its size, with no
 * fixed width.
 */
@Composable
private fun TinyPill(text: String) {
    Surface(
        shape = RoundedCornerShape(AppVisualTokens.inlineTagCompactRadius),
        color = AppVisualTokens.tagFunctionalBg,
    ) {
        Text(
            text = text,
            color = AppVisualTokens.tagFunctionalText,
            fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/**
 * Pads to the screen's horizontal edges and below, toward the cards, but not above. Space above
 * comes from the LazyColumn's section spacing.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = AppVisualTokens.heading,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .padding(
                start = AppVisualTokens.screenHorizontalPadding,
                end = AppVisualTokens.screenHorizontalPadding,
                bottom = AppVisualTokens.sectionTitleToCardSpacing,
            ),
    )
}

/**
 * Fills only the width and gets its height from the 48.dp padding. It is the same size whether it
 * sits as a lazy list item or is HomeBody's early-return view.
 */
@Composable
internal fun EmptyView(msg: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = msg, color = AppVisualTokens.caption)
    }
}

/**
 * Unlike EmptyView, this fills the whole available area and centres the message and retry button
 * in it. The button calls onRetry directly.
 */
@Composable
private fun ErrorRetry(msg: String, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(msg, color = AppVisualTokens.danger, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(12.dp))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = AppVisualTokens.primary),
            ) { Text("重试") }
        }
    }
}
