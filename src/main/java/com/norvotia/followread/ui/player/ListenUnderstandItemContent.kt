/*
 * Renders one list row for a segment: its original text and, when one is found, its Chinese
 * translation, each shown or hidden by the text display mode. The row at currentEffIdx is drawn as
 * a shadowed card with bold black text, and the other rows use the caption colour. Tapping any row
 * runs SegmentSeekAction for that row's segment. The translation and the mode are read from their
 * MutableState values during composition, so rows recompose when an analysis result arrives or the
 * mode changes.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.theme.AppVisualTokens

/** LazyColumn item 内容：分段原文 + 翻译，按显示模式显示 */
internal class ListenUnderstandItemContent(
    private val items: List<Segment>,
    private val currentEffIdx: Int,
    private val isHidden: Boolean,
    private val coreAnalysisState: MutableState<CoreAnalysisResponse?>,
    private val textDisplayModeState: MutableState<Int>,
    private val segments: List<Segment>,
    private val exoPlayer: ExoPlayer,
    private val totalDurationSec: Double,
    private val viewModel: FollowReadViewModel
) {
    /**
     * index is a position in items; items[index] throws if it is out of range, so callers must
     * pass only indices below items.size.
     */
    @Composable
    fun invoke(index: Int) {
        val seg = items[index]
        val cr = coreAnalysisState.value
        // 以 segmentId 一对一匹配翻译
        val translationZh = cr?.sentences?.firstOrNull { it.segmentId != null && it.segmentId == seg.id }?.translationZh
        // currentEffIdx is compared against positions in items, not segment ids, so at most one
        // row is current.
        val isCurrent = index == currentEffIdx
        val textMode = textDisplayModeState.value
        // textMode 0 shows text only, 1 shows the translation only, and 2 shows both; isHidden
        // turns both on whatever the mode is. Any other mode value with isHidden false shows
        // neither, and only the placeholder line is drawn.
        val showText = isHidden || textMode == 0 || textMode == 2
        val showTrans = isHidden || textMode == 1 || textMode == 2
        // 当前行高亮
        val baseModifier = (if (isCurrent) {
            // 当前行：柔和阴影 + 卡片底色
            Modifier.fillMaxWidth().shadow(3.dp, RoundedCornerShape(8.dp), ambientColor = AppVisualTokens.primary.copy(alpha = 0.06f), spotColor = AppVisualTokens.primary.copy(alpha = 0.22f)).clip(RoundedCornerShape(8.dp)).background(AppVisualTokens.cardBackground)
        } else {
            // Non-current rows keep the same rounded clip so that the tap ripple matches the shape
            // of the current row's card.
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
        }).clickable(
            onClick = SegmentSeekAction(
                segments = segments,
                exoPlayer = exoPlayer,
                seg = seg,
                totalDurationSec = totalDurationSec,
                viewModel = viewModel
            )
        )
        // 当前行：黑色粗体原文；非当前：caption 色原文
        Column(
            modifier = baseModifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (showText) {
                Text(
                    text = if (seg.text.isEmpty()) " " else seg.text,
                    style = if (isCurrent) {
                        MaterialTheme.typography.bodyLarge.copy(color = Color(0xFF000000), fontWeight = FontWeight.SemiBold)
                    } else {
                        MaterialTheme.typography.bodyMedium.copy(color = AppVisualTokens.caption)
                    }
                )
            }
            // A segment with no matching sentence, or with a null translationZh, gets no
            // translation line even when the mode asks for one; the 8dp top gap is used only when
            // text sits above it.
            if (showTrans && translationZh != null) {
                Text(
                    text = translationZh,
                    modifier = Modifier.padding(top = if (showText) 8.dp else 0.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isCurrent) AppVisualTokens.body else AppVisualTokens.caption
                )
            }
            // 不显示原文且没有可显示的翻译时，渲染单空格占位
            if (!showText && (translationZh == null || !showTrans)) {
                Text(text = " ", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
