/*
 * Builds the upload tab as a header page with three tappable cards stacked from the top. A tall
 * card starts a local import, a tinted card opens the cloud drive, and a plain card edits tags and
 * collections. The composable keeps no state of its own. Each card only calls the lambda passed in
 * for it, so what a tap actually does is decided by the caller.
 */
package com.norvotia.followread.ui.upload

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norvotia.followread.ui.components.PrimaryHeaderPage
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * Each callback fires from a tap inside its card's visible area. clickable is applied after
 * padding in the modifier chain, so the screen-edge padding around a card stays outside the tap
 * target.
 */
@Composable
fun UploadTab(
    onLocalUpload: () -> Unit,
    onCloudUpload: () -> Unit,
    onEditTags: () -> Unit,
) {
    // The column below is the page content shown under the "上传" header.
    PrimaryHeaderPage(title = "上传") {
        // Arrangement.Top packs the cards at the top and leaves any spare height empty below the
        // last one. Each card pads both above and below by screenVerticalPadding, so the gap
        // between two neighbouring cards is twice that value.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Large hero card -- primary CTA (top)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = AppVisualTokens.screenHorizontalPadding,
                        vertical = AppVisualTokens.screenVerticalPadding,
                    )
                    .height(180.dp)
                    .clickable(onClick = onLocalUpload),
                shape = RoundedCornerShape(AppVisualTokens.featureHeroRadius),
                color = AppVisualTokens.cardBackground,
                shadowElevation = AppVisualTokens.cardShadowElevation,
                border = BorderStroke(2.dp, AppVisualTokens.border),
            ) {
                // The hero surface is fixed at 180dp tall, and this column centers the icon and
                // both labels inside it, both vertically and horizontally.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The play glyph is drawn as text in displayLarge and tinted primary, so it
                    // matches the cloud card's icon color.
                    Text(
                        text = "▶",
                        style = MaterialTheme.typography.displayLarge,
                        color = AppVisualTokens.primary,
                    )
                    // The 12dp gap separates the icon from the text block. The 4dp gap below the
                    // title keeps the title and subtitle visually grouped.
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "导入内容",
                        style = MaterialTheme.typography.titleMedium,
                        color = AppVisualTokens.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The subtitle uses bodySmall in textSecondary so that it reads as less
                    // important than the title above it.
                    Text(
                        text = "支持占位入口，下一步接入导入流程",
                        style = MaterialTheme.typography.bodySmall,
                        color = AppVisualTokens.textSecondary,
                    )
                }
            }

            // Medium secondary card -- cloud import
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = AppVisualTokens.screenHorizontalPadding,
                        vertical = AppVisualTokens.screenVerticalPadding,
                    )
                    .clickable(onClick = onCloudUpload),
                shape = RoundedCornerShape(AppVisualTokens.cardRadius),
                color = AppVisualTokens.primaryLight,
            ) {
                // This card has no shadow or border. It stands apart through its primaryLight
                // fill, and 16dp of inner padding keeps the icon and label off its edges.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "☁",
                        style = MaterialTheme.typography.headlineMedium,
                        color = AppVisualTokens.primary,
                    )
                    // A Spacer with only start padding takes up 12dp of width, which gives a
                    // horizontal gap in this Row.
                    Spacer(modifier = Modifier.padding(start = 12.dp))
                    // The label is vertically centered against the larger headlineMedium icon
                    // through the Row's CenterVertically alignment.
                    Text(
                        text = "百度云盘",
                        style = MaterialTheme.typography.bodyLarge,
                        color = AppVisualTokens.textPrimary,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            // Small utility card -- edit tags and collections
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = AppVisualTokens.screenHorizontalPadding,
                        vertical = AppVisualTokens.screenVerticalPadding,
                    )
                    .clickable(onClick = onEditTags),
                shape = RoundedCornerShape(AppVisualTokens.cardRadius),
                color = AppVisualTokens.cardBackground,
                shadowElevation = AppVisualTokens.cardShadowElevation,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No color is given here, so this glyph uses the ambient content color rather
                    // than primary, unlike the icons on the other two cards.
                    Text(
                        text = "🏷",
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // Same 12dp width gap as the cloud card, which keeps both rows' labels at the
                    // same offset from their icons.
                    Spacer(modifier = Modifier.padding(start = 12.dp))
                    Text(
                        text = "编辑标签与合集",
                        style = MaterialTheme.typography.bodyLarge,
                        color = AppVisualTokens.textPrimary,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
