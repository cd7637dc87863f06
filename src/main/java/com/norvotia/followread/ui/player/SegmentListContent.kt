/*
 * Adds one lazy-list row per entry of effectiveSegments when invoked as a LazyListScope content
 * lambda. Each row reads the selected index from uiState and the illustration map to choose its
 * styling and whether to show an illustration icon. Tap gestures go to detectSegmentTaps together
 * with the player and the shared playback and selection states. Every row also reports its window
 * layout to segmentCoachRects through an IndexedCoachRectsUpdater keyed by its index. The edit
 * button's click is a SegmentEditPrefill built from the segment and the two edit states.
 */
package com.norvotia.followread.ui.player

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * `itemsIndexed` rows for the segment list: tap handling, illustration marker, text and edit button.
 */
internal class SegmentListContent(
    private val effectiveSegments: List<Segment>,
    private val uiState: State<FollowReadUiState>,
    private val segmentIllustrations: MutableState<Map<Long, Uri>>,
    private val exoPlayer: ExoPlayer,
    private val isWholePlaying: MutableState<Boolean>,
    private val sliderSeekedSec: MutableState<Double?>,
    private val previewSegment: MutableState<Segment?>,
    private val isPreviewPlaying: MutableState<Boolean>,
    private val viewModel: SegmentAdjustmentViewModel,
    private val manualSelectionLockUntilMs: MutableState<Long>,
    private val segmentCoachRects: MutableState<SegmentAdjustmentCoachLayoutRects>,
    private val segmentToEdit: MutableState<Segment?>,
    private val segmentEditTextField: MutableState<TextFieldValue>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // With key = null, rows are identified by position, so inserting or removing a segment
        // shifts the identity of every row after it.
        lazyListScope.items(
            count = effectiveSegments.size,
            key = null,
            contentType = SegmentItemContentType(effectiveSegments)
        ) { index ->
            val segment = effectiveSegments[index]
            // Reading the State here ties each row to currentSegmentIndex, so a change recomposes
            // the rows; for example, if it becomes 2, only the row at index 2 is styled as
            // selected.
            val isSelected = index == readUiState(uiState).currentSegmentIndex
            // The map is keyed by segment id, and any entry present for this id counts as having
            // an illustration.
            val hasIllustration = readSegmentIllustrations(segmentIllustrations)[segment.id] != null
            val shapeRow = RoundedCornerShape(8.dp)
            // Only the selected row gets the shadow and the card background; every row is clipped
            // to the same 8dp rounded shape.
            val rowBase = Modifier
                .fillMaxWidth()
                .let { m ->
                    if (isSelected) {
                        // Because clip = false on the shadow and the clip comes after it, the
                        // shadow can draw outside the rounded shape while the background stays
                        // inside it.
                        m.shadow(
                            elevation = 3.dp,
                            shape = shapeRow,
                            clip = false,
                            ambientColor = AppVisualTokens.primary.copy(alpha = 0.06f),
                            spotColor = AppVisualTokens.primary.copy(alpha = 0.22f),
                        ).clip(shapeRow).background(AppVisualTokens.cardBackground)
                    } else {
                        m.clip(shapeRow)
                    }
                }
                .pointerInput(index, segment.id, segment.startSec, segment.endSec) {
                    // The pointerInput keys restart this gesture block whenever the index, id or
                    // time bounds change, so the handler never acts on a stale segment.
                    detectSegmentTaps(exoPlayer, segment, isWholePlaying, sliderSeekedSec, previewSegment, isPreviewPlaying, viewModel, index, manualSelectionLockUntilMs)
                }
            // The updater is remembered per index, so each row position keeps one instance across
            // recompositions.
            val segTrack = remember(index) { IndexedCoachRectsUpdater(index, segmentCoachRects) }
            // The updater is placed on onGloballyPositioned before padding(12.dp), so the reported
            // bounds include the row's padding.
            Row(
                modifier = rowBase.onGloballyPositioned(segTrack).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (hasIllustration) {
                    Icon(
                        imageVector = Icons.Default.Image,
                        contentDescription = "已配置配图",
                        modifier = Modifier.size(16.dp),
                        tint = if (isSelected) AppVisualTokens.primary else AppVisualTokens.caption
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                // An empty segment text is shown as a single space; weight 1f makes the text take
                // the remaining width, keeping the edit button at the row's end.
                Text(
                    text = segment.text.ifEmpty { " " },
                    modifier = Modifier.weight(1f),
                    style = if (isSelected) MaterialTheme.typography.bodyLarge.copy(color = Color.Black, fontWeight = FontWeight.SemiBold) else MaterialTheme.typography.bodyMedium.copy(color = AppVisualTokens.caption)
                )
                // The click handler is rebuilt only when the segment value changes.
                val onEdit = remember(segment) { SegmentEditPrefill(segment, segmentToEdit, segmentEditTextField) }
                IconButton(
                    onClick = onEdit,
                    modifier = Modifier.size(36.dp)
                ) {
                    EditCaptionIcon(isSelected)
                }
            }
        }
    }
}
