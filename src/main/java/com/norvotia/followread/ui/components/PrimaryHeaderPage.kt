/*
 * Builds a top-level screen from two layers in one Box: a gradient header with the title row is
 * drawn first, and a rounded content sheet is drawn after it, so the sheet lies on top. Both
 * layers take the status-bar inset; the sheet then starts primaryHeaderContentInsetTop lower,
 * while the header reaches further by the overlap, so its lower part is hidden under the sheet.
 */
package com.norvotia.followread.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * 一级页：顶部品牌渐变 + 标题行，内容放在向上叠压渐变的圆角内容面上。
 */
@Composable
fun PrimaryHeaderPage(
    title: String,
    onBack: (() -> Unit)? = null,
    headerActions: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppVisualTokens.pageBackground),
    ) {
        // The gradient reaches primaryHeaderContentSheetOverlap below the sheet's top edge, so
        // blue shows behind the sheet's rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppVisualTokens.topAppBarVerticalGradientBrush)
                .statusBarsPadding()
                .height(AppVisualTokens.primaryHeaderContentInsetTop + AppVisualTokens.primaryHeaderContentSheetOverlap),
        ) {
            // The row is top-aligned in the header, so only the part above
            // primaryHeaderContentInsetTop stays visible once the sheet is drawn over it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = AppVisualTokens.screenHorizontalPadding,
                        vertical = AppVisualTokens.primaryHeaderTitleRowVerticalPadding,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onBack left null, no back button is drawn and the title starts at the
                // horizontal padding.
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = Color.White,
                        )
                    }
                }
                // weight(1f) gives the title all the width left after the back button and actions,
                // so the actions stay at the right edge and a long title is ellipsised on one
                // line.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                headerActions()
            }
        }
        // The sheet repeats statusBarsPadding so its top is measured from the same point as the
        // header; topSheetRadius rounds only its upper corners, and the shadow sets it off from
        // the gradient.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = AppVisualTokens.primaryHeaderContentInsetTop),
            shape = RoundedCornerShape(
                topStart = AppVisualTokens.topSheetRadius,
                topEnd = AppVisualTokens.topSheetRadius,
            ),
            color = AppVisualTokens.pageBackground,
            shadowElevation = AppVisualTokens.headerContentSheetShadowElevation,
        ) {
            // content gets no scope or padding, so callers handle their own spacing inside the
            // sheet.
            content()
        }
    }
}
