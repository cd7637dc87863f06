/*
 * Shows a guided tour over a segment-editing screen, one step at a time. Each step draws a dimmed
 * layer with a rounded cut-out around one control, plus a card at the top with a step counter, a
 * title, a body and navigation buttons. The caller owns the list of steps and the current index.
 * The overlay looks up the current key's rectangle in window coordinates with holeRectFor and its
 * text with titleBodyFor, and sends navigation through onPrev, onNext and onFinish. The overlay
 * records its own window position after layout, and that position is used to shift the window
 * rectangle into local coordinates.
 */
package com.norvotia.followread.ui.player

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.ranges.coerceIn

/**
 * Renders nothing and calls nothing when stepKeys is empty. When stepIndex is outside the list, it
 * calls onFinish from composition and renders nothing. Otherwise stepIndex picks the key, and the
 * key picks both the highlighted rectangle and the text.
 */
@Composable
fun SegmentAdjustmentCoachOverlay(
    stepKeys: List<SegmentAdjustmentCoachStepKey>,
    stepIndex: Int,
    layoutRects: SegmentAdjustmentCoachLayoutRects,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier
) {
    if (stepKeys.isEmpty()) {
        return
    }
    val currentStepKey = stepKeys.getOrNull(stepIndex) ?: run {
        onFinish()
        return
    }
    val holeWindow = holeRectFor(currentStepKey, layoutRects)
    val (title, body) = titleBodyFor(currentStepKey)
    val density = LocalDensity.current
    // Starts at zero until onGloballyPositioned reports the real position. Writing the new value
    // recomposes the overlay, so the hole is recomputed. For example, an overlay at window y=80
    // and a control whose window top is 300 give a local top of 220.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { rootOffset = it.positionInWindow() }
    ) {
        // Hole rect is given in window coordinates; convert it to overlay-local coordinates.
        val hole = holeWindow?.translate(-rootOffset.x, -rootOffset.y)
        // The cut-out grows by 10dp on every side so the control is not drawn flush against the
        // dim edge.
        val insetExtra = with(density) { 10.dp.toPx() }
        val corner = with(density) { 14.dp.toPx() }
        // Logs again whenever the step, key or local hole changes, including when rootOffset
        // updates after the first layout.
        LaunchedEffect(stepIndex, currentStepKey, hole, true) {
            Log.d(
                "SegmentCoachOverlay",
                "step=${stepIndex + 1}/${stepKeys.size}, key=$currentStepKey, cardTop=true, hole=${hole?.left},${hole?.top},${hole?.right},${hole?.bottom}"
            )
        }
        // Dimmed scrim with a rounded cut-out (even-odd fill) around the highlighted control.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The full-canvas rectangle and the rounded hole are two subpaths of one path. With
            // the even-odd fill set below, the area covered by both is left unpainted, and that
            // area becomes the cut-out.
            val out = Path().apply { addRect(androidx.compose.ui.geometry.Rect(0f, 0f, w, h)) }
            hole?.let { raw ->
                val expanded = raw.inflate(insetExtra)
                // Clamps the padded hole to the canvas. For example, a padded left edge of -5
                // becomes 0.
                val l = expanded.left.coerceIn(0f, w)
                val t = expanded.top.coerceIn(0f, h)
                val r = expanded.right.coerceIn(0f, w)
                val b = expanded.bottom.coerceIn(0f, h)
                // Adds no cut-out when the clamped box is 4px or smaller in either direction. For
                // example, a hole lying fully past the right edge clamps to l = r = w, and the
                // whole screen stays dimmed.
                if (r > l + 4f && b > t + 4f) {
                    out.addRoundRect(
                        RoundRect(
                            rect = androidx.compose.ui.geometry.Rect(l, t, r, b),
                            cornerRadius = CornerRadius(corner, corner)
                        )
                    )
                }
            }
            out.fillType = PathFillType.EvenOdd
            drawPath(out, Color.Black.copy(alpha = 0.68f))
        }
        // Swallows touches outside the hole; touches inside the hole pass through to the UI below.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(1f)
                .clip(outsideHole(hole))
                .pointerInput(hole, stepIndex) {
                    // Restarts whenever hole or stepIndex changes, so the check always uses the
                    // current step's rectangle. The first press is read in the Initial pass,
                    // before the UI below sees it. The check uses the unpadded hole, so a press on
                    // the visible 10dp rim counts as outside. When hole is null, the check is
                    // false.
                    awaitEachGesture {
                        val down = awaitFirstDown(pass = PointerEventPass.Initial)
                        val inHole = hole?.contains(down.position) == true
                        if (inHole) {
                            // Returns without consuming the press, so the press and the rest of
                            // its gesture reach the highlighted control.
                            return@awaitEachGesture
                        }
                        down.consume()
                        // Consumes every following event until no pointer is pressed. This keeps
                        // drags and multi-finger touches that started outside the hole from
                        // reaching the UI below.
                        while (true) {
                            val ev = awaitPointerEvent(PointerEventPass.Initial)
                            ev.changes.forEach { it.consume() }
                            val pressed = ev.changes.any { it.pressed }
                            if (!pressed) {
                                break
                            }
                        }
                    }
                }
        )
        // Its zIndex is above the touch-blocking layer, so the card is drawn on top and its
        // buttons can be tapped. It takes 92% of the width, capped at 560dp.
        Card(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .zIndex(2f)
                .fillMaxWidth(0.92f)
                .widthIn(max = 560.dp)
                .padding(horizontal = 16.dp, vertical = 16.dp)
                .onGloballyPositioned { coords ->
                    val r = coords.boundsInWindow()
                    Log.d(
                        "SegmentCoachOverlay",
                        "cardBounds=${r.left},${r.top},${r.right},${r.bottom}"
                    )
                },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // Lays out, from top to bottom: a one-based step counter, the title, the body and the
            // button row.
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "${stepIndex + 1}/${stepKeys.size}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The back button is shown only after the first step.
                    if (stepIndex > 0) {
                        TextButton(onClick = onPrev) {
                            Text("上一步")
                        }
                    }
                    // Ends the tour at any step without moving through the remaining ones.
                    TextButton(onClick = onFinish) {
                        Text("跳过")
                    }
                    // On the last index this button calls onFinish instead of onNext, and the same
                    // condition on the label below picks its text. For example, with 12 keys the
                    // index 11 finishes the tour.
                    TextButton(
                        onClick = {
                            if (stepIndex >= stepKeys.lastIndex) onFinish() else onNext()
                        }
                    ) {
                        Text(if (stepIndex >= stepKeys.lastIndex) "完成" else "下一步")
                    }
                }
            }
        }
    }
}

/**
 * Grows the rectangle by pad on each side. For example, 100..200 with pad 10 becomes 90..210.
 */
private fun Rect.inflate(pad: Float): Rect = Rect(left - pad, top - pad, right + pad, bottom + pad)

/**
 * Shifts both corners by the same offset, so the size stays the same.
 */
private fun Rect.translate(dx: Float, dy: Float): Rect = Rect(left + dx, top + dy, right + dx, bottom + dy)

/**
 * Maps each step key to the matching field of layoutRects. A null field gives a step with no
 * cut-out.
 */
private fun holeRectFor(key: SegmentAdjustmentCoachStepKey, layoutRects: SegmentAdjustmentCoachLayoutRects): Rect? = when (key) {
    SegmentAdjustmentCoachStepKey.SegmentRow -> layoutRects.segmentRow
    SegmentAdjustmentCoachStepKey.ALeft -> layoutRects.aLeft
    SegmentAdjustmentCoachStepKey.ARight -> layoutRects.aRight
    SegmentAdjustmentCoachStepKey.BLeft -> layoutRects.bLeft
    SegmentAdjustmentCoachStepKey.BRight -> layoutRects.bRight
    SegmentAdjustmentCoachStepKey.MergePrev -> layoutRects.mergePrev
    SegmentAdjustmentCoachStepKey.MergeNext -> layoutRects.mergeNext
    SegmentAdjustmentCoachStepKey.Split -> layoutRects.split
    SegmentAdjustmentCoachStepKey.Delete -> layoutRects.delete
    SegmentAdjustmentCoachStepKey.Undo -> layoutRects.undo
    SegmentAdjustmentCoachStepKey.Preview -> layoutRects.preview
    SegmentAdjustmentCoachStepKey.Waveform -> layoutRects.waveform
}

/**
 * The first item of the pair becomes the card title and the second becomes the body text. Both are
 * fixed strings chosen by key alone.
 */
private fun titleBodyFor(key: SegmentAdjustmentCoachStepKey): Pair<String, String> = when (key) {
    SegmentAdjustmentCoachStepKey.SegmentRow ->
        "第 1 条断句（双击试听 + 编辑）" to "单击切句，双击可试听；右侧笔形按钮可改文案。"
    SegmentAdjustmentCoachStepKey.ALeft -> "A 左" to "向左微调当前句起点 A。"
    SegmentAdjustmentCoachStepKey.ARight -> "A 右" to "向右微调当前句起点 A。"
    SegmentAdjustmentCoachStepKey.BLeft -> "B 左" to "向左微调当前句终点 B。"
    SegmentAdjustmentCoachStepKey.BRight -> "B 右" to "向右微调当前句终点 B。"
    SegmentAdjustmentCoachStepKey.MergePrev -> "前合并" to "与前一句合并为一条。"
    SegmentAdjustmentCoachStepKey.MergeNext -> "后合并" to "与后一句合并为一条。"
    SegmentAdjustmentCoachStepKey.Split -> "分割" to "在当前黑线位置把本句一分为二。"
    SegmentAdjustmentCoachStepKey.Delete -> "删除" to "删除当前断句。"
    SegmentAdjustmentCoachStepKey.Undo -> "回撤" to "撤销上一步编辑操作。"
    SegmentAdjustmentCoachStepKey.Preview -> "预览" to "整篇预览播放，便于检查断句节奏。"
    SegmentAdjustmentCoachStepKey.Waveform ->
        "波形区" to "双击波形可直接试听该句；拖动波形可快速定位时间。"
}
