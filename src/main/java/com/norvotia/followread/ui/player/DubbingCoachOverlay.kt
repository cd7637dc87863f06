package com.norvotia.followread.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * The RowScope receiver lets these labels be passed as button content.
 */
private val lambda1: @Composable RowScope.() -> Unit = { Text("上一步") }

private val lambda2: @Composable RowScope.() -> Unit = { Text("跳过") }

/**
 * Returns null when the rect for that step has not been recorded, and then no hole is drawn.
 */
private fun holeRectFor(key: DubbingCoachStepKey, r: DubbingCoachLayoutRects): Rect? = when (key) {
    DubbingCoachStepKey.Mic -> r.micRow
    DubbingCoachStepKey.Preview -> r.preview
    DubbingCoachStepKey.Restart -> r.restart
    DubbingCoachStepKey.CenterExport -> r.centerExport
    DubbingCoachStepKey.CenterPlay -> r.centerPlay
    DubbingCoachStepKey.Back -> r.back
    DubbingCoachStepKey.Tv -> r.tv
}

private fun titleBodyFor(key: DubbingCoachStepKey): Pair<String, String> = when (key) {
    DubbingCoachStepKey.Mic -> "麦克风" to "点击麦克风：先倒计时再开始录音；录音中再点一次结束本段。"
    DubbingCoachStepKey.Preview -> "试听本条" to "录完当前一条后会出现三角形按钮，点击可回放本轮这一条。"
    DubbingCoachStepKey.Restart -> "从头开始" to "清空本素材已保存的配音进度，从第一段重新录。"
    DubbingCoachStepKey.CenterExport -> "导出完整配音" to "将画面与你的配音合成为视频并保存到相册。"
    DubbingCoachStepKey.CenterPlay -> "播放完整配音" to "有配音后出现：从头对齐画面，按顺序播放全部配音。"
    DubbingCoachStepKey.Back -> "返回" to "退出配音页，配音进度会自动保存在本机。"
    DubbingCoachStepKey.Tv -> "投到电视" to "将画面投到局域网内的句刻 TV（需电视端已打开应用）。"
}

private fun Rect.inflate(pad: Float): Rect = Rect(left - pad, top - pad, right + pad, bottom + pad)

private fun Rect.translate(dx: Float, dy: Float): Rect = Rect(left + dx, top + dy, right + dx, bottom + dy)

private fun coachCardVerticalSlot(
    key: DubbingCoachStepKey,
    holeRect: Rect?,
    screenHeightPx: Float,
): CoachCardVerticalSlot {
    // When there is no rect, or the height is not yet known, each step falls back to a fixed slot.
    if (holeRect == null || screenHeightPx <= 1f) {
        return when (key) {
            DubbingCoachStepKey.Mic,
            DubbingCoachStepKey.Preview,
            DubbingCoachStepKey.Restart,
            DubbingCoachStepKey.CenterExport,
            -> CoachCardVerticalSlot.Top
            DubbingCoachStepKey.CenterPlay -> CoachCardVerticalSlot.Bottom
            DubbingCoachStepKey.Back,
            DubbingCoachStepKey.Tv,
            -> CoachCardVerticalSlot.Bottom
        }
    }
    // Example: a hole centred at 1500px on a 2000px screen gives 0.75, which is above 0.72, so the
    // card goes on top. Every ratio up to 0.72 gives Bottom, so the card moves to the top only for
    // targets in the lowest 28%.
    val centerYRatio = ((holeRect.top + holeRect.bottom) / 2f) / screenHeightPx
    return when {
        centerYRatio > 0.72f -> CoachCardVerticalSlot.Top
        centerYRatio < 0.30f -> CoachCardVerticalSlot.Bottom
        else -> CoachCardVerticalSlot.Bottom
    }
}

private fun coachCardAnchor(key: DubbingCoachStepKey, slot: CoachCardVerticalSlot): CoachCardAnchor =
    if (key == DubbingCoachStepKey.Restart) {
        CoachCardAnchor.TopEnd
    } else {
        if (slot == CoachCardVerticalSlot.Top) CoachCardAnchor.TopCenter else CoachCardAnchor.BottomCenter
    }

@Composable
fun DubbingCoachMarkOverlay(
    stepKeys: List<DubbingCoachStepKey>,
    stepIndex: Int,
    layoutRects: DubbingCoachLayoutRects,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
    /** 最后一步的完成按钮文案 */
    finishButtonText: String = "完成",
    modifier: Modifier = Modifier,
) {
    if (stepKeys.isEmpty()) return
    // An index past the end of the list ends the tour through onFinish instead of drawing
    // anything.
    val key = stepKeys.getOrNull(stepIndex) ?: run {
        onFinish()
        return
    }
    val holeRect = holeRectFor(key, layoutRects)
    val (title, body) = titleBodyFor(key)
    val density = LocalDensity.current
    // The hole extends 10dp beyond the target on every side.
    val holePadPx = with(density) { 10.dp.toPx() }
    val cornerPx = with(density) { 16.dp.toPx() }
    var overlayOriginInWindow by remember { mutableStateOf(Offset.Zero) }
    // 按可用高度决定提示卡片放在上方还是下方
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { overlayOriginInWindow = it.positionInWindow() },
    ) {
        val origin = overlayOriginInWindow
        // The layout rects are in window coordinates and the canvas draws in overlay coordinates,
        // so the overlay's window origin is subtracted. Until the first positioning the origin is
        // zero and no shift is applied.
        val localHoleRect = holeRect?.translate(-origin.x, -origin.y)
        val cardVerticalSlot =
            coachCardVerticalSlot(key, localHoleRect, with(density) { maxHeight.toPx() })
        val cardAnchor = coachCardAnchor(key, cardVerticalSlot)
        Canvas(modifier = Modifier.fillMaxSize()) {
            val sw = size.width
            val sh = size.height
            val path = Path()
            path.addRect(Rect(0f, 0f, sw, sh))
            if (localHoleRect != null) {
                val expanded = localHoleRect.inflate(holePadPx)
                val l = expanded.left.coerceIn(0f, sw)
                val t = expanded.top.coerceIn(0f, sh)
                val r = expanded.right.coerceIn(0f, sw)
                val b = expanded.bottom.coerceIn(0f, sh)
                // After clamping, a target lying entirely off the canvas collapses to a sliver.
                // Holes 4px wide or tall or smaller are skipped, leaving a plain dim layer.
                if (r > l + 4f && b > t + 4f) {
                    path.addRoundRect(RoundRect(Rect(l, t, r, b), CornerRadius(cornerPx, cornerPx)))
                }
            }
            // EvenOdd fill leaves the region covered by both the full-screen rect and the rounded
            // rect unpainted, which cuts the hole in the dim layer.
            path.fillType = PathFillType.EvenOdd
            drawPath(path, color = Color.Black.copy(alpha = 0.68f))
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(1f)
                .clip(outsideHole(localHoleRect))
                .pointerInput(localHoleRect, stepIndex) {
                    // Runs in the Initial pass, so it sees each touch before the buttons
                    // underneath. A touch that starts inside the hole is left alone, so the
                    // highlighted control still works. Any other touch is consumed from down until
                    // release, so nothing beneath the dim layer reacts.
                    awaitEachGesture {
                        val down = awaitFirstDown(
                            pass = PointerEventPass.Initial,
                        )
                        val rh = localHoleRect
                        if (rh != null && rh.contains(down.position)) {
                            // 放行高亮区域内触摸，子层按钮仍可点
                            return@awaitEachGesture
                        }
                        down.consume()
                        while (true) {
                            val ev = awaitPointerEvent(pass = PointerEventPass.Initial)
                            ev.changes.forEach { it.consume() }
                            val pressed = ev.changes.any { it.pressed }
                            // The gesture ends when no pointer is still pressed.
                            if (!pressed) break
                        }
                    }
                },
        )
        val cardAlign = when (cardAnchor) {
            CoachCardAnchor.TopCenter -> Alignment.TopCenter
            CoachCardAnchor.TopEnd -> Alignment.TopEnd
            CoachCardAnchor.BottomCenter -> Alignment.BottomCenter
        }
        val cardWidthFraction = when (cardAnchor) {
            CoachCardAnchor.TopEnd -> 0.58f
            else -> 0.92f
        }
        val cardTopPadding = 24.dp
        val cardBottomPadding = 20.dp
        val cardMaxWidth = when (cardAnchor) {
            CoachCardAnchor.TopEnd -> 420.dp
            else -> 520.dp
        }
        val verticalEdgePadding = when (cardVerticalSlot) {
            CoachCardVerticalSlot.Top -> cardTopPadding
            CoachCardVerticalSlot.Bottom -> cardBottomPadding
        }
        Card(
            modifier = Modifier
                .align(cardAlign)
                .zIndex(2f)
                .fillMaxWidth(cardWidthFraction)
                .widthIn(max = cardMaxWidth)
                .padding(horizontal = 16.dp, vertical = verticalEdgePadding),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Shown 1-based, for example "1/7" for the first of seven steps.
                Text(
                    text = "${stepIndex + 1}/${stepKeys.size}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Start,
                )
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (stepIndex > 0) {
                        TextButton(onClick = onPrev) { Text("上一步") }
                    }
                    TextButton(onClick = onFinish) { Text("跳过") }
                    TextButton(
                        onClick = {
                            if (stepIndex >= stepKeys.lastIndex) onFinish() else onNext()
                        },
                    ) {
                        Text(if (stepIndex >= stepKeys.lastIndex) finishButtonText else "下一步")
                    }
                }
            }
        }
    }
}
