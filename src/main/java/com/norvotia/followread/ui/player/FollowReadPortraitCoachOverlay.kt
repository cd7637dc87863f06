/*
 * Draws a guided tour over the portrait player for the step at stepIndex. It shows a dark scrim
 * with a rounded cutout around that step's control, a full-screen layer that swallows touches
 * unless they start inside the cutout, and a card with a counter, title, body and navigation
 * buttons. The caller owns stepIndex and changes it through onPrev and onNext, and onFinish ends
 * the tour. rectFor picks the step's window-space rect and titleBody its text. The overlay records
 * its own window origin so that the rect can be shifted into local space before it is drawn and
 * hit-tested.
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
import androidx.compose.ui.zIndex

@Composable
fun FollowReadPortraitCoachOverlay(
    stepKeys: List<FollowReadPortraitCoachStepKey>,
    stepIndex: Int,
    layoutRects: FollowReadPortraitCoachLayoutRects,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty step list draws nothing and calls no callback.
    if (stepKeys.isEmpty()) return
    // An index outside the list, negative or past the end, calls onFinish during composition and
    // draws nothing. For example, stepIndex 3 with three keys finishes the tour.
    val key = stepKeys.getOrNull(stepIndex) ?: run {
        onFinish()
        return
    }
    // A null rect means no cutout: the scrim covers everything, and the touch layer consumes every
    // gesture.
    val holeRect = layoutRects.rectFor(key)
    val (title, body) = key.titleBody()
    val density = LocalDensity.current
    // Starts at zero, so the first composition uses the window rect unshifted. When
    // onGloballyPositioned reports the real origin, this state changes and the overlay recomposes
    // with the corrected hole.
    var overlayOriginInWindow by remember { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { overlayOriginInWindow = it.positionInWindow() },
    ) {
        // Both values are fixed dp sizes converted with the current density. At density 3, for
        // example, they are 30px of padding and a 48px corner radius.
        val holePaddingPx = with(density) { 10.dp.toPx() }
        val cornerRadiusPx = with(density) { 16.dp.toPx() }
        // `holeRect` is in window coordinates; convert it to this overlay's local space.
        val localHoleRect = holeRect?.let { rIn ->
            rIn.translate(-overlayOriginInWindow.x, -overlayOriginInWindow.y)
        }
        // The largest height the box allows, in pixels. The hole's center is compared against half
        // of this value.
        val overlayH = with(density) { maxHeight.toPx() }
        // This compares the local rect with the overlay height. With no rect it falls back
        // to three quarters down, so the card goes to the top.
        val holeInLowerHalf = (localHoleRect?.center?.y ?: (overlayH * 0.75f)) > overlayH * 0.5f

        // 遮罩：底层，只绘制图形；洞外为灰层。
        Canvas(
            modifier = Modifier.fillMaxSize(),
        ) {
            val w = size.width
            val h = size.height
            // The path holds the full canvas rect and, optionally, the cutout. Under the even-odd
            // fill set below, the area covered twice stays unpainted.
            val path = Path()
            path.addRect(Rect(0f, 0f, w, h))
            val hole = localHoleRect
            if (hole != null) {
                // The drawn cutout is padded on every side and then clamped to the canvas. A
                // control at left 5px with 30px of padding gives -25, which is clamped to 0.
                val inflated = hole.inflate(holePaddingPx)
                val l = inflated.left.coerceIn(0f, w)
                val t = inflated.top.coerceIn(0f, h)
                val r = inflated.right.coerceIn(0f, w)
                val b = inflated.bottom.coerceIn(0f, h)
                // The cutout is added only if the clamped rect is more than 4px wide and tall. A
                // hole that lies wholly off-screen clamps to zero size, and the scrim stays solid.
                if (r > l + 4f && b > t + 4f) {
                    path.addRoundRect(
                        RoundRect(
                            Rect(l, t, r, b),
                            CornerRadius(cornerRadiusPx, cornerRadiusPx),
                        ),
                    )
                }
            }
            path.fillType = PathFillType.EvenOdd
            // Paints everything in the path except the cutout with black at 68% opacity.
            drawPath(path, Color.Black.copy(alpha = 0.68f))
        }

        // 吞触：盖住整层，仅洞区透传；洞外在 Initial 先消费，避免泄到下层交互。
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(1f)
                .clip(outsideHole(localHoleRect))
                .pointerInput(localHoleRect, stepIndex) {
                    awaitEachGesture {
                        // Hit-testing uses the unpadded local rect. A touch in the padded border
                        // around the control is therefore still swallowed.
                        val first = awaitFirstDown(pass = PointerEventPass.Initial)
                        val h = localHoleRect
                        // A gesture whose first touch lands inside the hole is left unconsumed
                        // from start to finish, so the control underneath gets its down, moves and
                        // up.
                        if (h != null && h.contains(first.position)) {
                            return@awaitEachGesture
                        }
                        // The down and every following event are consumed until all pointers lift.
                        // This stops a drag that starts outside the hole from reaching anything
                        // below.
                        first.consume()
                        var event = awaitPointerEvent(PointerEventPass.Initial)
                        while (true) {
                            event.changes.forEach { it.consume() }
                            // Stop when every pointer is released. Until then, every move is
                            // swallowed.
                            if (event.changes.none { it.pressed }) {
                                break
                            }
                            event = awaitPointerEvent(PointerEventPass.Initial)
                        }
                    }
                },
        )

        // 文案卡片：放在镂空上/下边，避免盖住要手势点开的区域。
        val align = if (holeInLowerHalf) Alignment.TopCenter else Alignment.BottomCenter
        // True on the final index. With a single step, the first step is also the last, so the
        // forward button shows the finishing label and calls onFinish.
        val isLast = stepIndex >= stepKeys.lastIndex
        // The card sits in the half away from the hole. Its zIndex of 2 puts it above the touch
        // layer, so its buttons receive taps.
        Card(
            modifier = Modifier
                .align(align)
                .zIndex(2f)
                .fillMaxWidth(0.92f)
                .widthIn(max = 560.dp)
                .padding(horizontal = 16.dp, vertical = if (holeInLowerHalf) 16.dp else 20.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One-based counter, for example "2/5" when stepIndex is 1 of five steps.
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
                    lineHeight = 20.sp,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button appears only after the first step.
                    if (stepIndex > 0) {
                        TextButton(onClick = onPrev, content = { Text("上一步") })
                    }
                    // Available on every step; it ends the tour through onFinish.
                    TextButton(onClick = onFinish, content = { Text("跳过") })
                    // Calls onNext on every step but the last, and onFinish on the last.
                    TextButton(
                        onClick = {
                            if (isLast) onFinish() else onNext()
                        },
                        content = { Text(if (isLast) "完成" else "下一步") },
                    )
                }
            }
        }
    }
}

/**
 * Moves each edge outward by pad, so both width and height grow by 2·pad. A negative pad shrinks
 * the rect.
 */
private fun Rect.inflate(pad: Float): Rect =
    Rect(left - pad, top - pad, right + pad, bottom + pad)

/**
 * Shifts all four edges by the same offsets, keeping width and height.
 */
private fun Rect.translate(dx: Float, dy: Float): Rect =
    Rect(left + dx, top + dy, right + dx, bottom + dy)

/**
 * Maps each step key to its field in the layout rects. Because this when is used as a value, a new
 * step key will not compile until it gets a branch here and in titleBody.
 */
private fun FollowReadPortraitCoachLayoutRects.rectFor(key: FollowReadPortraitCoachStepKey): Rect? =
    when (key) {
        FollowReadPortraitCoachStepKey.LearningPath -> learningPath
        FollowReadPortraitCoachStepKey.PlaybackSettings -> playbackSettings
        FollowReadPortraitCoachStepKey.Fullscreen -> fullscreen
        FollowReadPortraitCoachStepKey.SegmentAdjust -> segmentAdjust
        FollowReadPortraitCoachStepKey.SentenceList -> sentenceList
        FollowReadPortraitCoachStepKey.TextMode -> textMode
        FollowReadPortraitCoachStepKey.Prev -> prev
        FollowReadPortraitCoachStepKey.PlayPause -> playPause
        FollowReadPortraitCoachStepKey.Next -> next
        FollowReadPortraitCoachStepKey.LoopMode -> loopMode
    }

/**
 * Gives each step a title and body pair, which is destructured into the card's two text lines.
 */
private fun FollowReadPortraitCoachStepKey.titleBody(): Pair<String, String> =
    when (this) {
        FollowReadPortraitCoachStepKey.LearningPath -> "学习进程" to
            "按“理解→跟读→配音→作业”推进，形成完整学习闭环。"
        FollowReadPortraitCoachStepKey.PlaybackSettings -> "播放设置" to
            "可切换循环模式、间隔和倍速等参数。"
        FollowReadPortraitCoachStepKey.Fullscreen -> "全屏" to
            "进入横屏沉浸模式，专注精听练习。"
        FollowReadPortraitCoachStepKey.SegmentAdjust -> "断句调整" to
            "进入断句编辑页，微调分句边界和字幕文本。"
        FollowReadPortraitCoachStepKey.SentenceList -> "断句列表" to
            "点击任一句可快速跳转到该句并开始针对性练习。"
        FollowReadPortraitCoachStepKey.TextMode -> "字幕模式" to
            "切换字幕/翻译/全部/隐藏四种显示模式。"
        FollowReadPortraitCoachStepKey.Prev -> "上一句" to
            "快速回到前一句，重复听练。"
        FollowReadPortraitCoachStepKey.PlayPause -> "播放 / 暂停" to
            "控制当前播放进度。"
        FollowReadPortraitCoachStepKey.Next -> "下一句" to
            "快速进入下一句继续练习。"
        FollowReadPortraitCoachStepKey.LoopMode -> "循环模式" to
            "在篇循环、句循环、收藏循环之间切换。"
    }
