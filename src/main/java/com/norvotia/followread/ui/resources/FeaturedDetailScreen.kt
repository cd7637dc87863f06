/*
 * Renders the detail page for one featured item: the screen asks the view model to load the id,
 * then collects its detail state and switches between a spinner, an error with retry, and the
 * scrolling body. The body stacks a hero card, an info grid, optional text cards and a tag card,
 * then ends with a fixed disclaimer. Each optional card is skipped when its source field is blank
 * or empty. The info grid builds label/value pairs from the DTO, with the duration and count
 * labels picked by content type, and all cards share surface tokens from AppVisualTokens.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvotia.followread.api.models.FeaturedContentDetailDto
import com.norvotia.followread.ui.components.PrimaryHeaderPage
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * 推荐素材详情页。
 */
@Composable
fun FeaturedDetailScreen(
    contentId: Long,
    viewModel: FeaturedViewModel,
    onBack: () -> Unit
) {
    // Keyed on contentId, so the load runs when the screen enters composition and again only if
    // the id changes, not on every recomposition; the Retry button below is the only other caller
    // here.
    LaunchedEffect(contentId) { viewModel.loadDetail(contentId) }
    // collectAsState without an initial value needs a StateFlow, so the current state is read at
    // once and each new emission recomposes the when below.
    val detailState by viewModel.detailState.collectAsState()

    PrimaryHeaderPage(title = "素材详情", onBack = onBack) {
        // Binding detailState to a local val lets the branches smart-cast to read message and
        // detail; any state not matched by a branch leaves the page body empty.
        when (val state = detailState) {
            is FeaturedViewModel.DetailState.Loading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is FeaturedViewModel.DetailState.Error -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            state.message,
                            color = AppVisualTokens.danger,
                            fontSize = 14.sp
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // Retry calls the same load with the same id and leaves it to the view
                        // model to decide which state comes next.
                        Button(
                            onClick = { viewModel.loadDetail(contentId) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppVisualTokens.primary
                            )
                        ) { Text("重试") }
                    }
                }
            }
            is FeaturedViewModel.DetailState.Content -> DetailBody(state.detail)
            else -> Unit
        }
    }
}

@Composable
private fun DetailBody(dto: FeaturedContentDetailDto) {
    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // moves with it instead of staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = AppVisualTokens.screenHorizontalPadding,
                vertical = AppVisualTokens.screenVerticalPadding
            ),
        verticalArrangement = Arrangement.spacedBy(AppVisualTokens.sectionSpacing)
    ) {
        HeroCard(dto)
        InfoGridCard(dto)

        // recommendReason and intro are read as non-null strings, while howToPractice may be null;
        // each of these cards is dropped when its text is empty or only whitespace.
        if (dto.recommendReason.isNotBlank()) {
            SectionCard("推荐理由") {
                Text(
                    text = dto.recommendReason,
                    color = AppVisualTokens.body,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
            }
        }

        if (dto.intro.isNotBlank()) {
            SectionCard("素材简介") {
                Text(
                    text = dto.intro,
                    color = AppVisualTokens.body,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
            }
        }

        if (!dto.howToPractice.isNullOrBlank()) {
            SectionCard("在 App 里怎么练") {
                Text(
                    text = dto.howToPractice,
                    color = AppVisualTokens.body,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
            }
        }

        // Tags arrive as one string split on both the ASCII comma and the full-width comma; for
        // example "Phonics, 动物，  ,Songs" becomes [Phonics, 动物, Songs] after trimming and dropping
        // empty pieces, and a null string yields an empty list, so the tag card is skipped.
        val tagList = dto.tags
            ?.split(',', '，')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

        if (tagList.isNotEmpty()) {
            SectionCard("主题标签") {
                // A horizontal lazy row keeps a long tag list on one scrollable line instead of
                // wrapping it.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(vertical = 2.dp)
                ) { items(tagList) { tag -> TagChip(tag) } }
            }
        }

        // 版权与免责声明
        Text(
            text = "本页仅做素材信息推荐，不提供资源播放或下载。\n" +
                "素材名称、商标及出品方信息均归原权利人所有；封面为本平台自制插画，如有疑问请联系我们反馈。",
            modifier = Modifier.fillMaxWidth(),
            color = AppVisualTokens.caption,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )

        // Because the column uses spacedBy, this spacer adds a section gap plus 4dp below the
        // disclaimer.
        Spacer(modifier = Modifier.height(4.dp))
    }
}

@Composable
private fun HeroCard(dto: FeaturedContentDetailDto) {
    Surface(
        shape = RoundedCornerShape(AppVisualTokens.featureHeroRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column {
            // The fixed 180dp box paints the gradient first; a cover image is drawn over it,
            // cropped to fill, and without a cover the gradient stays visible behind the initials.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                AppVisualTokens.primaryGradientTop,
                                AppVisualTokens.primaryGradientBottom
                            )
                        )
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                val coverUrl = dto.coverUrl
                if (!coverUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = dto.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Initials prefer titleEn whenever it is non-null and fall back to title:
                    // "Peppa Pig" gives "PE", while a title such as "小猪佩奇" gives "小猪", since
                    // uppercase leaves those characters unchanged.
                    val initials = (dto.titleEn ?: dto.title).take(2).uppercase()
                    Text(
                        text = initials,
                        color = Color.White,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = dto.title,
                    color = AppVisualTokens.heading,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // The English subtitle shows only when it has visible text and differs from the
                // main title, so an identical title is not printed twice.
                if (!dto.titleEn.isNullOrBlank() && dto.titleEn != dto.title) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = dto.titleEn,
                        color = AppVisualTokens.caption,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun InfoGridCard(dto: FeaturedContentDetailDto) {
    // Rows are collected in display order; the type row is always added first, and every other row
    // appears only when its field has a value.
    val items = buildList<Pair<String, String>> {
        // contentTypeLabel maps the six known keys to Chinese labels, shows an unknown key as is
        // (for example "podcast" stays "podcast"), and shows 其他 for a blank key.
        add("类型" to contentTypeLabel(dto.contentType))
        // Age text needs ageMin: both bounds give "3-6 岁", ageMin = 3 alone gives "3+ 岁", and an
        // ageMax without ageMin adds no row.
        val ageText = when {
            dto.ageMin != null && dto.ageMax != null -> "${dto.ageMin}-${dto.ageMax} 岁"
            dto.ageMin != null -> "${dto.ageMin}+ 岁"
            else -> null
        }
        if (ageText != null) add("建议年龄" to ageText)
        if (!dto.cefr.isNullOrBlank()) add("CEFR" to dto.cefr)
        // 时长 / 集数两个标签的文案随 contentType 变化
        val (durationLabel, episodeLabel) = specLabelsOf(dto.contentType)
        if (!dto.durationLabel.isNullOrBlank()) add(durationLabel to dto.durationLabel)
        if (!dto.episodesLabel.isNullOrBlank()) add(episodeLabel to dto.episodesLabel)
        if (!dto.publisher.isNullOrBlank()) add("出品方" to dto.publisher)
    }
    if (items.isEmpty()) return
    Surface(
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                vertical = AppVisualTokens.sectionCardInnerPaddingVertical
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            for ((label, value) in items) {
                // The weighted spacer pushes each value to the right edge, and the label's end
                // padding keeps at least 12dp between label and value.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(
                        text = label,
                        color = AppVisualTokens.caption,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(end = 12.dp)
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = value,
                        color = AppVisualTokens.heading,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Wraps any content in the shared card surface under a semibold title with 8dp below it; the
 * reason, intro, practice and tag sections all use it.
 */
@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                vertical = AppVisualTokens.sectionCardInnerPaddingVertical
            )
        ) {
            Text(
                text = title,
                color = AppVisualTokens.heading,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            content()
        }
    }
}

/**
 * Marked internal rather than private, so other files in this module can reuse the same chip
 * styling.
 */
@Composable
internal fun TagChip(text: String) {
    Surface(
        shape = RoundedCornerShape(AppVisualTokens.inlineTagRadius),
        color = AppVisualTokens.tagContentBg
    ) {
        Text(
            text = text,
            color = AppVisualTokens.tagContentText,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}

/** 把 content_type 的 enum 值转成中文标签。 */
private fun contentTypeLabel(key: String): String = when (key) {
    "animation" -> "动画"
    "song" -> "儿歌"
    "picture_book" -> "绘本"
    "documentary" -> "科普纪录"
    "leveled_reader" -> "分级读物"
    "dialogue" -> "真人对话"
    else -> key.ifBlank { "其他" }
}

/**
 * 按 content_type 返回信息卡里"时长 / 集数"两行的 label。
 */
private fun specLabelsOf(contentType: String?): Pair<String, String> = when (contentType) {
    "picture_book" -> "每本页数" to "册数"
    "dialogue" -> "单集时长" to "段数"
    "song" -> "单首时长" to "首数"
    "leveled_reader" -> "每级册数" to "级别数"
    "animation", "documentary" -> "单集时长" to "集数"
    else -> "时长" to "集数"
}
