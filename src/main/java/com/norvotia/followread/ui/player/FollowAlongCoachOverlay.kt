/*
 * Draws a step-by-step coach overlay for the follow-along player: a translucent black layer with a
 * rounded cutout around one control, a layer that blocks touches outside that cutout, and a card
 * with the step's counter, title, body and navigation buttons. The caller owns the step list and
 * index. Each composition maps the current key to a window-space rectangle through holeRectFor and
 * to text through titleBodyFor. Steps change only through onPrev, onNext and onFinish. The
 * overlay's own window offset is captured after layout and used to shift the hole into local
 * coordinates, so frames before the first positioning callback use Offset.Zero.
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
import androidx.compose.ui.zIndex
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FollowAlongCoachOverlay(
    stepKeys: List<FollowAlongCoachStepKey>,
    stepIndex: Int,
    layoutRects: FollowAlongCoachLayoutRects,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing and does not call onFinish.
    if (stepKeys.isEmpty()) return
    val key = stepKeys.getOrNull(stepIndex)
    // An index outside the list, such as 6 for a six-key list or -1, calls onFinish straight from
    // composition and draws nothing.
    if (key == null) {
        onFinish()
        return
    }
    val hole = holeRectFor(key, layoutRects)
    val (title, body) = titleBodyFor(key)
    // The card sits at the top for every key except Back and Tv, which put it at the bottom.
    val cardTop = key != FollowAlongCoachStepKey.Back && key != FollowAlongCoachStepKey.Tv

    // Set by onGloballyPositioned below; when it changes, recomposition recomputes localHole from
    // the new offset.
    var overlayRootRectInWindow by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    // This padding in pixels is added on every side of the hole before it is cut out. At density 2
    // it equals 20px.
    val holePad = with(density) { 10.dp.toPx() }
    val corner = with(density) { 16.dp.toPx() }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { c -> overlayRootRectInWindow = c.positionInWindow() },
    ) {
        // Hole rect is given in window coordinates; convert it into this overlay's space.
        val localHole =
            hole?.translate(-overlayRootRectInWindow.x, -overlayRootRectInWindow.y)

        // Dim the whole screen, cutting out the highlighted area via even-odd fill.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val outer = Path().apply {
                addRect(Rect(0f, 0f, w, h))
            }
            if (localHole != null) {
                // Example at density 2: a local hole of (100, 200, 300, 260) inflates to (80, 180,
                // 320, 280). Each edge is then clamped to the canvas bounds.
                val r = localHole.inflate(holePad)
                val l = r.left.coerceIn(0f, w)
                val t = r.top.coerceIn(0f, h)
                val ri = r.right.coerceIn(0f, w)
                val b = r.bottom.coerceIn(0f, h)
                // The cutout is skipped when the clamped rect is 4px or less in either dimension.
                // For instance, a hole lying wholly left of the screen clamps to zero width and
                // leaves the whole screen dimmed.
                if (ri > l + 4f && b > t + 4f) {
                    outer.addRoundRect(
                        RoundRect(
                            rect = Rect(l, t, ri, b),
                            cornerRadius = CornerRadius(corner, corner),
                        ),
                    )
                }
            }
            // With even-odd filling, the area covered by both the full rect and the rounded rect
            // is left unfilled, so the control shows through undimmed.
            outer.fillType = PathFillType.EvenOdd
            drawPath(
                path = outer,
                color = Color.Black.copy(alpha = 0.68f),
            )
        }

        // Swallow every gesture except those starting inside the hole.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(1f)
                .clip(outsideHole(localHole))
                .pointerInput(localHole, stepIndex) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets this layer see downs that other handlers
                        // have already consumed. The Initial pass lets it act before Main-pass
                        // handlers in its chain.
                        val down = awaitFirstDown(
                            requireUnconsumed = false,
                            pass = PointerEventPass.Initial,
                        )
                        // Only the unpadded hole counts, so taps on the padded ring around the
                        // control are still swallowed. A null hole blocks every gesture.
                        val allow = localHole?.contains(down.position) == true
                        // Returning leaves the rest of this gesture untouched, and
                        // awaitEachGesture then waits for the next down.
                        if (allow) return@awaitEachGesture
                        down.consume()
                        // Consumes every change until no pointer is pressed.
                        do {
                            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                },
        )

        // zIndex 2 keeps the card above the blocking layer at zIndex 1, so its buttons still get
        // taps.
        Card(
            modifier = Modifier
                .align(if (cardTop) Alignment.TopCenter else Alignment.BottomCenter)
                .zIndex(2f)
                .fillMaxWidth(0.92f)
                .widthIn(max = 520.dp)
                .padding(horizontal = 16.dp, vertical = if (cardTop) 24.dp else 20.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The counter is 1-based: index 2 of six keys shows 3/6.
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
                    lineHeight = 20.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The previous-step button appears only after the first step.
                    if (stepIndex > 0) {
                        TextButton(
                            onClick = onPrev,
                            content = { Text("上一步") },
                        )
                    }
                    // Skip ends the tour from any step through onFinish.
                    TextButton(
                        onClick = onFinish,
                        content = { Text("跳过") },
                    )
                    TextButton(
                        onClick = {
                            val last = stepIndex >= stepKeys.lastIndex
                            if (last) {
                                onFinish()
                            } else {
                                onNext()
                            }
                        },
                    ) {
                        // The label follows the same last-index test as the click handler, so the
                        // button shows 完成 on the final step and 下一步 otherwise.
                        Text(if (stepIndex >= stepKeys.lastIndex) "完成" else "下一步")
                    }
                }
            }
        }
    }
}

/**
 * Picks the window-space rectangle that the layout rects hold for the step's control. A null entry
 * gives no cutout and blocks touches everywhere.
 */
private fun holeRectFor(key: FollowAlongCoachStepKey, r: FollowAlongCoachLayoutRects): Rect? = when (key) {
    FollowAlongCoachStepKey.Back -> r.back
    FollowAlongCoachStepKey.Tv -> r.tv
    FollowAlongCoachStepKey.PrevNext -> r.prevNext
    FollowAlongCoachStepKey.Original -> r.original
    FollowAlongCoachStepKey.Record -> r.record
    FollowAlongCoachStepKey.PlayMine -> r.playMine
}

/**
 * Supplies the title and body pair for each step. The card shows the title above the body.
 */
private fun titleBodyFor(key: FollowAlongCoachStepKey): Pair<String, String> = when (key) {
    FollowAlongCoachStepKey.Back ->
        "返回" to "退出跟读横屏页，回到上一页。"
    FollowAlongCoachStepKey.Tv ->
        "投到电视" to "检测并连接句刻 TV，把画面投到电视。"
    FollowAlongCoachStepKey.PrevNext ->
        "上一句 / 下一句" to "快速切句，便于逐句跟读练习。"
    FollowAlongCoachStepKey.Original ->
        "播放原音" to "从当前句开头播放原声，先听再跟。"
    FollowAlongCoachStepKey.Record ->
        "录音" to "点击开始录音，再点一次停止当前句录音。"
    FollowAlongCoachStepKey.PlayMine ->
        "播放我的跟读" to "录完后可回放本句录音，对比原音。"
}

/**
 * Grows the rect by pad on every side, so width and height each increase by twice pad.
 */
private fun Rect.inflate(pad: Float) = Rect(
    left = left - pad,
    top = top - pad,
    right = right + pad,
    bottom = bottom + pad,
)

/**
 * Shifts the rect by dx and dy without resizing it. The overlay passes its negated window offset
 * here to turn window coordinates into its own.
 */
private fun Rect.translate(dx: Float, dy: Float) = Rect(
    left = left + dx,
    top = top + dy,
    right = right + dx,
    bottom = bottom + dy,
)
