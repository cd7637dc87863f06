package com.norvotia.followread.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Swipe-to-delete row for a history item: it tracks the drag offset,
// reveals a delete action behind the row, and calls back on delete.
@Composable
private fun SwipeToDeleteHistoryItem(
    material: Material,
    onDeleteRequest: (String) -> Unit,
    onSwipeActionConfirmed: () -> Unit = {},
    content: @Composable () -> Unit
) {
    val publicId = material.publicId
    // Items without a public id cannot be deleted, so only the content is shown.
    if (publicId.isNullOrBlank()) {
        content()
        return
    }
    val scope = rememberCoroutineScope()
    // Keyed on publicId so a row that starts showing another item opens closed, and its feedback
    // flag is reset too.
    val offsetX = remember(publicId) { Animatable(0f) }
    val deleteActionWidth = 92.dp
    val density = LocalDensity.current
    val deleteActionWidthPx = with(density) { deleteActionWidth.toPx() }
    // The row counts as swiped once it is dragged 45% of the action width. At density 2 the width
    // is 184 px, so the threshold is 82.8 px.
    val deleteTriggerThresholdPx = deleteActionWidthPx * 0.45f
    // Maps the leftward offset to 0..1 so the delete layer fades in with the drag. At 184 px wide,
    // an offset of -92 px gives 0.5.
    val offsetProgress = ((-offsetX.value) / deleteActionWidthPx).coerceIn(0f, 1f)
    var hasTriggeredFeedback by remember(publicId) { mutableStateOf(false) }
    val danger = AppVisualTokens.danger
    val cardBackground = AppVisualTokens.cardBackground

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize gives the delete layer the content's height. Because it is drawn first,
        // the sliding content box covers it.
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.CenterEnd
        ) {
            Surface(
                modifier = Modifier
                    .width(deleteActionWidth)
                    .fillMaxHeight()
                    .clickable { onDeleteRequest(publicId) },
                color = danger.copy(alpha = offsetProgress),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 16.dp,
                    bottomStart = 0.dp,
                    bottomEnd = 16.dp
                )
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = "删除",
                        tint = cardBackground.copy(alpha = offsetProgress)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "删除",
                        color = cardBackground.copy(alpha = offsetProgress),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp
                        ),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(publicId) {
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { _, dragAmount ->
                            scope.launch {
                                // The clamp lets the row move only leftward, and never past the
                                // width of the delete action.
                                val nextValue = (offsetX.value + dragAmount)
                                    .coerceIn(-deleteActionWidthPx, 0f)
                                offsetX.snapTo(nextValue)
                                // Feedback fires once per crossing of the threshold. Moving back
                                // above the threshold re-arms it, so crossing again fires it
                                // again.
                                if (nextValue <= -deleteTriggerThresholdPx && !hasTriggeredFeedback) {
                                    hasTriggeredFeedback = true
                                    onSwipeActionConfirmed()
                                } else if (nextValue > -deleteTriggerThresholdPx) {
                                    hasTriggeredFeedback = false
                                }
                            }
                        },
                        onDragEnd = {
                            scope.launch {
                                // On release, the row settles fully open if it passed the
                                // threshold; otherwise it slides back closed.
                                val target = if (offsetX.value <= -deleteTriggerThresholdPx) {
                                    -deleteActionWidthPx
                                } else {
                                    0f
                                }
                                offsetX.animateTo(target, tween(180))
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                // A cancelled drag always closes the row, whatever its offset.
                                offsetX.animateTo(0f, tween(180))
                            }
                        }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
