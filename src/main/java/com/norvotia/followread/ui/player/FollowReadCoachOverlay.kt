/*
 * Shows a full-screen coaching overlay that walks through a list of step keys, one step at a time.
 * Each step dims the whole area, cuts a rounded hole over one control's window rectangle, and
 * shows an explanation card with previous, skip and next or finish buttons. Hole rectangles come
 * in window coordinates and are shifted by the overlay's own window position before drawing,
 * clipping and hit testing. A transparent layer swallows touches outside the hole and lets touches
 * inside it through, and the card sits above that layer so its buttons still work. The caller owns
 * the step index and moves it through onPrev, onNext and onFinish.
 */
package com.norvotia.followread.ui.player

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
import androidx.compose.foundation.shape.GenericShape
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * Moves every edge outward by pad, so both width and height grow by 2 * pad; a negative pad
 * shrinks the rect.
 */
private fun Rect.inflate(pad: Float): Rect = Rect(
    left = left - pad,
    top = top - pad,
    right = right + pad,
    bottom = bottom + pad,
)

/**
 * Shifts the rect without resizing it; the overlay passes the negated overlay origin to turn
 * window coordinates into overlay-local ones.
 */
private fun Rect.translate(dx: Float, dy: Float): Rect = Rect(
    left = left + dx,
    top = top + dy,
    right = right + dx,
    bottom = bottom + dy,
)

/**
 * The overlay's area less [hole]. A touch layer clipped to it is not hit inside the hole, so the
 * control under the hole gets the touch: a touch that the layer leaves unconsumed does not reach it.
 */
internal fun outsideHole(hole: Rect?): Shape = GenericShape { size, _ ->
    addRect(Rect(0f, 0f, size.width, size.height))
    // With a null hole only the full rect is added, so the shape covers the whole area.
    hole?.let { addRect(it) }
    // Even-odd makes the hole region covered twice and therefore outside the shape.
    fillType = PathFillType.EvenOdd
}

/**
 * 全屏教学蒙层：镂空高亮控件 + 卡片说明
 */
@Composable
fun FollowReadCoachOverlay(
    stepKeys: List<FollowReadCoachStepKey>,
    stepIndex: Int,
    layoutRects: FollowReadCoachLayoutRects,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty step list draws nothing and does not call onFinish.
    if (stepKeys.isEmpty()) return
    // A negative index or one past the end ends the tour instead of showing a card.
    val currentKey = stepKeys.getOrNull(stepIndex)
    if (currentKey == null) {
        onFinish()
        return
    }

    // A null rect means the step has no hole: the whole area is dimmed and every touch is
    // swallowed.
    val holeRect = layoutRects.holeFor(currentKey)
    val (title, body) = currentKey.titleBody()

    // 播放控制类步骤的卡片放在顶部，其余放在底部
    val cardTop = currentKey == FollowReadCoachStepKey.PlayPause ||
        currentKey == FollowReadCoachStepKey.PrevNext ||
        currentKey == FollowReadCoachStepKey.SubtitleMode

    // Used to turn the dp hole padding and radius into pixels.
    val density = LocalDensity.current
    // 用“窗口坐标”来定位 Overlay 自身与 holeRect
    var overlayRootRectInWindow by remember { mutableStateOf(Offset.Zero) }
    // The origin starts at Offset.Zero, so until the first layout reports the real window
    // position, the hole is drawn at its untranslated window rect.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                overlayRootRectInWindow = coords.positionInWindow()
            },
    ) {
        // The drawn hole is this much larger on each side than the control's rect, but touch
        // pass-through uses the unpadded rect.
        val holePadPx = with(density) { 10.dp.toPx() }
        val holeRadiusPx = with(density) { 16.dp.toPx() }
        // holeRect 是“窗口坐标”，而 Canvas 绘制坐标是“overlay 内部坐标”(0,0)，
        // 因此需把 hole 矩形平移到 overlay 内部坐标系后再绘制。
        val scaledHole = holeRect?.translate(
            -overlayRootRectInWindow.x,
            -overlayRootRectInWindow.y,
        )

        // Draws one path: the full area plus, if it is usable, the rounded hole, filled even-odd
        // so the hole stays clear.
        Canvas(
            modifier = Modifier.fillMaxSize(),
        ) {
            val w = size.width
            val h = size.height
            val full = Path().apply {
                addRect(Rect(0f, 0f, w, h))
            }
            // Example: overlay at window (0, 80), hole (100, 200, 300, 260) becomes (100, 120,
            // 300, 180); at density 2 the pad is 20px, giving (80, 100, 320, 200) before clamping.
            if (scaledHole != null) {
                val r = scaledHole.inflate(holePadPx)
                // Clamping keeps the hole inside the canvas, so a control partly off screen only
                // clears its visible part.
                val l = r.left.coerceIn(0f, w)
                val t = r.top.coerceIn(0f, h)
                val rr = r.right.coerceIn(0f, w)
                val b = r.bottom.coerceIn(0f, h)
                // A hole 4px or less wide or tall after clamping is skipped, for example a control
                // fully off one edge, which clamps to zero width.
                if (rr > l + 4f && b > t + 4f) {
                    full.addRoundRect(
                        RoundRect(
                            rect = Rect(l, t, rr, b),
                            cornerRadius = CornerRadius(holeRadiusPx, holeRadiusPx),
                        ),
                    )
                }
            }
            // 奇偶填充：镂空区域不着色
            full.fillType = PathFillType.EvenOdd
            // Everything outside the hole is dimmed with 68% black.
            drawPath(
                path = full,
                color = Color.Black.copy(alpha = 0.68f),
            )
        }

        // 全屏透明消费层：防止从 overlay 任意位置点击后“穿透”到底层控件。
        // - holeRect 内不拦截（让用户能点击高亮控件）
        // - holeRect 外一律消费（避免穿透）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(1f)
                .clip(outsideHole(scaledHole))
                .pointerInput(scaledHole, stepIndex) {
                    // Each pass of the block handles one gesture, from the first down until every
                    // pointer lifts.
                    awaitEachGesture {
                        // The Initial pass lets this handler see and consume the event before
                        // Main-pass handlers read it.
                        val down = awaitFirstDown(pass = PointerEventPass.Initial)
                        // 镂空区域不拦截：交给底层控件处理
                        if (scaledHole != null && scaledHole.contains(down.position)) {
                            // After returning, awaitEachGesture waits for all pointers to lift, so
                            // the rest of a gesture that starts inside the hole is never consumed.
                            return@awaitEachGesture
                        }
                        // 镂空区域外：消费整条手势，防止底层控件接收到按下、移动与抬起。
                        down.consume()
                        while (true) {
                            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                            // Every pointer's change is consumed, not just the first finger's.
                            event.changes.forEach { it.consume() }
                            val pressed = event.changes.any { it.pressed }
                            // The loop ends when no pointer is still pressed, so the moves of a
                            // finger left down after another lifts are consumed too.
                            if (!pressed) break
                        }
                    }
                },
        )

        // -------- 解释卡片：按步骤置于顶部或底部，水平居中 --------
        val cardModifier = Modifier
            .align(if (cardTop) Alignment.TopCenter else Alignment.BottomCenter)
            .zIndex(2f) // 必须高于全屏拦截 zIndex(1f)，否则会被拦截层盖住
            .fillMaxWidth(fraction = 0.92f)
            .widthIn(max = 560.dp)
            .padding(horizontal = 16.dp, vertical = if (cardTop) 24.dp else 20.dp)

        // Drawn above the touch layer, so its buttons receive taps even when they sit outside the
        // hole.
        Card(
            modifier = cardModifier,
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A zero-based index is shown one-based, for example index 0 of five steps reads
                // 1/5.
                Text(
                    text = "${stepIndex + 1}/${stepKeys.size}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No back button on the first step.
                    if (stepIndex > 0) {
                        TextButton(
                            onClick = onPrev,
                        ) {
                            Text("上一步")
                        }
                    }
                    // Skip ends the tour at any step through the same callback as finishing.
                    TextButton(onClick = onFinish) {
                        Text("跳过")
                    }
                    // On the last step (index 4 of five) this calls onFinish instead of onNext, so
                    // the caller never gets an index past the end from here.
                    TextButton(
                        onClick = {
                            if (stepIndex >= stepKeys.lastIndex) onFinish() else onNext()
                        },
                    ) {
                        Text(
                            text = if (stepIndex >= stepKeys.lastIndex) {
                                "完成"
                            } else {
                                "下一步"
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps each step to the layout field for its control; because the when has no else branch, adding
 * a step key does not compile until it gets a branch here.
 */
private fun FollowReadCoachLayoutRects.holeFor(key: FollowReadCoachStepKey): Rect? = when (key) {
    FollowReadCoachStepKey.Back -> back
    FollowReadCoachStepKey.Tv -> tv
    FollowReadCoachStepKey.PlayPause -> playPause
    FollowReadCoachStepKey.PrevNext -> prevNext
    FollowReadCoachStepKey.SubtitleMode -> subtitleMode
}

/**
 * Gives each step's card title and body text; the card shows the title above the body.
 */
private fun FollowReadCoachStepKey.titleBody(): Pair<String, String> = when (this) {
    FollowReadCoachStepKey.Back -> {
        "返回竖屏" to "退出横屏精听，回到常规跟读页。"
    }
    FollowReadCoachStepKey.Tv -> {
        "投到电视" to "连接句刻 TV 后，可将画面投到电视播放。"
    }
    FollowReadCoachStepKey.PlayPause -> {
        "播放 / 暂停" to "控制当前精听播放状态。"
    }
    FollowReadCoachStepKey.PrevNext -> {
        "上一句 / 下一句" to "用于快速切句，适合逐句跟读纠音。"
    }
    FollowReadCoachStepKey.SubtitleMode -> {
        "字幕显示" to "循环切换：仅字幕 / 仅翻译 / 双语 / 隐藏。"
    }
}
