/*
 * Lays out a titled section: a small semi-bold heading sits outside and above a rounded card
 * Surface, and the caller's content is placed inside that card with the token paddings. Both the
 * outer column and the card take the full width, so sections stack edge to edge within their
 * parent.
 */
package com.norvotia.followread.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * 分区：标题在白卡上方，内容放在白卡内。
 */
@Composable
fun AppSectionCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The bottom padding is the only gap between the title and the card.
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = AppVisualTokens.body,
            modifier = Modifier.padding(bottom = AppVisualTokens.sectionTitleToCardSpacing),
        )
        Surface(
            shape = RoundedCornerShape(AppVisualTokens.cardRadius),
            color = AppVisualTokens.cardBackground,
            tonalElevation = AppVisualTokens.sectionCardTonalElevation,
            shadowElevation = AppVisualTokens.cardShadowElevation,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // content runs in this inner ColumnScope, so its children stack vertically and can use
            // ColumnScope modifiers such as weight or align.
            Column(
                modifier = Modifier.padding(
                    horizontal = AppVisualTokens.sectionCardInnerPaddingHorizontal,
                    vertical = AppVisualTokens.sectionCardInnerPaddingVertical,
                ),
                content = content,
            )
        }
    }
}
