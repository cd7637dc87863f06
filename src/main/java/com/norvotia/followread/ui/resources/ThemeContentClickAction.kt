package com.norvotia.followread.ui.resources

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.FeaturedContentSummaryDto

/**
 * Compact card for one theme selection. Tags always start with the type label, which falls back to
 * TYPE_UNKNOWN when the type is null.
 */
@Composable
internal fun ThemeContentMiniCard(
    content: FeaturedContentSummaryDto,
    displayTag: String?,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
    ) {
        Row(modifier = Modifier.padding(12.dp)) {
            // The weighted box lets the badge overlay the text column within the same bounds.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    val typeLabel = content.type ?: ContentTypeMeta.TYPE_UNKNOWN
                    // Tag order is type, then category, then display tag. A blank category or
                    // blank display tag is left out of the row.
                    val tags = buildList {
                        add(typeLabel)
                        content.category?.takeIf { it.isNotBlank() }?.let { add(it) }
                        displayTag?.takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                    FeaturedTagRow(tags = tags)

                    Text(
                        text = content.displayTitle(),
                        style = AppFontStyles.subtitleMd.copy(
                            color = UiTokens.Surface.Paper,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The spacer and subtitle appear only for a non-null subtitle. An empty string
                    // still takes up the space.
                    content.subtitle?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = it,
                            style = AppFontStyles.bodyMd.copy(
                                color = UiTokens.Text.InverseMuted
                            ),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // The badge is drawn at the bottom-end over the text, so the tag can show twice.
                // Unlike the tag row, a blank but non-null tag still gets a badge.
                if (displayTag != null) {
                    // The 999.dp corner radius is clamped to half the height, which makes a pill
                    // shape.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .background(
                                color = UiTokens.States.WarningSoft,
                                shape = RoundedCornerShape(999.dp),
                            )
                    ) {
                        ThemeContentTag(displayTag)
                    }
                }
            }
        }
    }
}
