/*
 * Renders the cast remote's bottom bar. The top row shows and seeks the TV's playback position.
 * The bottom row holds play/pause, previous and next segment, favorite, the speed panel and text
 * display mode. All playback state comes in as parameters, and every change goes back out through
 * callbacks or through the TV cast session handed to the helper builders. The only local state is
 * the slider fraction and a dragging flag: while the user drags, the slider and time label follow
 * the finger, and on release a single seek in milliseconds is sent. The segment buttons find the
 * current segment by id within effectiveSegments rather than trusting the raw index.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.ui.player.FavoriteStarButton
import com.norvotia.followread.ui.player.formatTime

import kotlinx.coroutines.CoroutineScope

/** 投屏遥控底栏：进度条、播放控制、片段切换。 */
@Composable
fun FollowReadCastRemoteOverlayContent(
    totalDurationSec: Double,
    tvRemoteDisplayPosSec: Double,
    onSeekTv: (Long) -> Unit,
    scope: CoroutineScope,
    onSnapshotTvPosition: () -> Unit,
    logTag: String,
    lastTvIsPlaying: Boolean?,
    onLastTvIsPlaying: (Boolean) -> Unit,
    onCastStatus: (String) -> Unit,
    tvCastSession: TvCastSession,
    segments: List<Segment>,
    castSegmentIndex: Int,
    onCastSegmentIndex: (Int) -> Unit,
    showTvSpeedPanel: MutableState<Boolean>,
    tvRemoteSettings: PlaybackSettings,
    effectiveSegments: List<Segment>,
    showFavoriteButton: Boolean,
    onToggleFavorite: () -> Unit,
    showTextDisplayModeButton: Boolean,
    textDisplayMode: Int,
    onCycleTextDisplayMode: () -> Unit,
    onDismissTvPlaybackSettings: () -> Unit,
) {
    // The progress row is laid out first and the control row below it, both inside this padded
    // column.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Holds the slider value as a fraction of the total duration from 0 to 1; it is remembered
        // so an in-progress drag is not reset when a new TV position arrives.
        var sliderPosition by remember {
            mutableStateOf(
                0f
            )
        }
        // Set on the first value change and cleared only after the seek is sent; it decides
        // whether the slider and time label follow the TV or the user's finger.
        var isDragging by remember { mutableStateOf(false) }
        // Example: a TV position of 30 s in a 120 s item gives 0.25, and a position reported past
        // the end is clamped to 1.
        val targetSliderPosition =
            if (totalDurationSec > 0) {
                (tvRemoteDisplayPosSec / totalDurationSec).toFloat().coerceIn(0f, 1f)
            } else {
                // An unknown or zero duration maps to 0 instead of dividing by zero; the slider is
                // also disabled in this case.
                0f
            }
        /* 拖动时不覆盖用户正在调整的进度 */
        LaunchedEffect(targetSliderPosition) {
            // The effect reruns only when the target fraction changes, and an update arriving
            // mid-drag is skipped; after release the slider keeps the dragged value until the TV
            // position next changes.
            if (!isDragging) {
                sliderPosition = targetSliderPosition
            }
        }
        /* 进度行：当前时间、进度条、总时长 */
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            /* 播放时间显示 */
            val displayPos = if (isDragging) sliderPosition * totalDurationSec else tvRemoteDisplayPosSec
            // During a drag this shows the preview time, e.g. fraction 0.5 of 120 s shows 60 s,
            // before any seek reaches the TV.
            Text(
                text = formatTime(displayPos),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
            
            /* 进度条 */
            val onSliderValueChange = remember {
                { value: Float ->
                    isDragging = true
                    // Any value change, including a single tap on the track, counts as dragging
                    // until onValueChangeFinished runs.
                    sliderPosition = value
                }
            }
            // Keyed on duration and onSeekTv so the handler converts with the current duration;
            // sliderPosition is read from state when the handler runs, so it needs no key.
            val onSliderSeekFinished = remember(totalDurationSec, onSeekTv) {
                {
                    // Converts the fraction to milliseconds, e.g. 0.5 × 120 s × 1000 = 60000;
                    // toLong truncates any fraction of a millisecond.
                    onSeekTv((sliderPosition * totalDurationSec * 1000).toLong())
                    // Clearing the flag after the seek lets the LaunchedEffect above resume
                    // syncing on the next position change.
                    isDragging = false
                }
            }
            // White thumb and track at different alphas keep the slider readable over the dark
            // overlay.
            val sliderColors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White.copy(alpha = 0.8f),
                inactiveTrackColor = Color.White.copy(alpha = 0.3f)
            )
            Slider(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                value = sliderPosition,
                onValueChange = onSliderValueChange,
                enabled = totalDurationSec > 0,
                onValueChangeFinished = onSliderSeekFinished,
                colors = sliderColors
            )
            
            /* 总时长 */
            Text(
                text = formatTime(totalDurationSec),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
        }
        
        /* 控制行：左侧播放/暂停按钮，右侧片段与设置按钮 */
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            /* 最左侧：播放/暂停按钮 */
            IconButton(
                onClick = snapshotTvPositionClick(
                    scope = scope,
                    onSnapshotTvPosition = onSnapshotTvPosition,
                    logTag = logTag,
                    lastTvIsPlaying = lastTvIsPlaying,
                    tvRemoteDisplayPosSec = tvRemoteDisplayPosSec,
                    totalDurationSec = totalDurationSec,
                    tvCastSession = tvCastSession,
                    onLastTvIsPlaying = onLastTvIsPlaying,
                    onCastStatus = onCastStatus
                ),
                modifier = Modifier.size(48.dp)
            ) {
                // The icon is picked from lastTvIsPlaying, which may still be null before the TV
                // has reported a state.
                snapshotTvPositionIcon(lastTvIsPlaying)
            }
            
            /* 左右控制按钮、快捷播放速度选择按钮、单词收藏按钮 */
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // getOrNull yields null for an out-of-range castSegmentIndex, such as -1 or an
                // empty list, which makes segmentIndex -1 below.
                val currentSegment = segments.getOrNull(castSegmentIndex)
                // indexOfFirst gives -1 when the current segment's id is absent from
                // effectiveSegments, so navigation works on the effective list, not on segments.
                val segmentIndex = currentSegment?.let {
                    effectiveSegments.indexOfFirst { segment -> segment.id == it.id }
                } ?: -1
                
                /* 上一项按钮 */
                val prevInteractionSource = remember { MutableInteractionSource() }
                // The pressed state drives both the scale animation and the circular highlight
                // behind the button.
                val isPrevPressed by prevInteractionSource.collectIsPressedAsState()
                // Animates toward 0.9 while pressed and back to 1 on release for press feedback.
                val prevScale by animateFloatAsState(
                    targetValue = if (isPrevPressed) 0.9f else 1f,
                    label = "prevBtnScale"
                )
                
                // Requires both lists to be non-empty and the current segment to be found in
                // effectiveSegments.
                val canPrev =
                    segments.isNotEmpty() && effectiveSegments.isNotEmpty() && segmentIndex >= 0
                // The click handler is rebuilt on each recomposition, so it captures the current
                // index, TV position and session.
                IconButton(
                    onClick = prevSegmentClick(
                        segments = segments,
                        effectiveSegments = effectiveSegments,
                        segmentIndex = segmentIndex,
                        logTag = logTag,
                        tvRemoteDisplayPosSec = tvRemoteDisplayPosSec,
                        onCastSegmentIndex = onCastSegmentIndex,
                        scope = scope,
                        tvCastSession = tvCastSession,
                        onCastStatus = onCastStatus
                    ),
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            color = if (isPrevPressed) Color.White.copy(alpha = 0.2f) else Color.Transparent,
                            shape = CircleShape
                        )
                        .graphicsLayer {
                            // Scaling through graphicsLayer changes only drawing, so the button
                            // keeps its 40 dp layout size and the row does not shift while
                            // pressed.
                            scaleX = prevScale
                            scaleY = prevScale
                        },
                    enabled = canPrev,
                    interactionSource = prevInteractionSource
                ) {
                    // The icon gets the same lists and index as the click handler, so its look can
                    // match where the current segment sits.
                    prevSegmentIcon(
                        segments = segments,
                        effectiveSegments = effectiveSegments,
                        segmentIndex = segmentIndex
                    )
                }
                
                /* 下一项按钮 */
                val nextInteractionSource = remember { MutableInteractionSource() }
                val isNextPressed by nextInteractionSource.collectIsPressedAsState()
                val nextScale by animateFloatAsState(
                    targetValue = if (isNextPressed) 0.9f else 1f,
                    label = "nextBtnScale"
                )
                
                // Unlike the previous-segment handler, this one also receives the play state and
                // total duration.
                IconButton(
                    onClick = nextSegmentClick(
                        segments = segments,
                        effectiveSegments = effectiveSegments,
                        segmentIndex = segmentIndex,
                        lastTvIsPlaying = lastTvIsPlaying,
                        tvRemoteDisplayPosSec = tvRemoteDisplayPosSec,
                        totalDurationSec = totalDurationSec,
                        logTag = logTag,
                        onCastSegmentIndex = onCastSegmentIndex,
                        scope = scope,
                        tvCastSession = tvCastSession,
                        onCastStatus = onCastStatus
                    ),
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            color = if (isNextPressed) Color.White.copy(alpha = 0.2f) else Color.Transparent,
                            shape = CircleShape
                        )
                        .graphicsLayer {
                            // Same press feedback as the previous button, driven by its own
                            // interaction source.
                            scaleX = nextScale
                            scaleY = nextScale
                        },
                    enabled = canPrev,
                    interactionSource = nextInteractionSource
                ) {
                    // The icon gets the same lists and index as the click handler, so its look can
                    // match the forward direction.
                    nextSegmentIcon(
                        segments = segments,
                        effectiveSegments = effectiveSegments,
                        segmentIndex = segmentIndex
                    )
                }
                
                /* 单词收藏按钮 */
                if (showFavoriteButton && currentSegment != null) {
                    // The star reflects the segment's isNotProficient flag, and toggling is handed
                    // to the caller, which owns the segment data.
                    FavoriteStarButton(
                        isFavorite = currentSegment.isNotProficient,
                        onToggleFavorite = onToggleFavorite,
                        showLabel = true,
                    )
                }
                
                /* 快捷播放速度选择按钮 */
                val panelSurfaceColor = Color.White.copy(alpha = 0.2f)
                /* 点击时关闭播放设置并更新速度面板显示状态 */
                val handleSpeedSurfaceClick = remember(onDismissTvPlaybackSettings) {
                    // The builder receives the dismiss callback and a setter that writes the
                    // caller-owned showTvSpeedPanel state; it is remembered per dismiss callback,
                    // so it is not rebuilt on every recomposition.
                    dismissSpeedPanel(onDismissTvPlaybackSettings) { showTvSpeedPanel.value = it }
                }
                // The chip's content is built from tvRemoteSettings on each recomposition, so it
                // follows the current playback settings.
                Surface(
                    modifier = Modifier
                        .height(40.dp)
                        .clickable(onClick = handleSpeedSurfaceClick),
                    shape = RoundedCornerShape(16.dp),
                    color = panelSurfaceColor,
                    content = playbackSettingsContent(tvRemoteSettings)
                )
                
                /* 文字显示模式按钮 */
                if (showTextDisplayModeButton) {
                    // Cycling is delegated to the caller, and the icon is chosen from the current
                    // mode number.
                    IconButton(
                        onClick = onCycleTextDisplayMode,
                        modifier = Modifier.size(40.dp)
                    ) {
                        textDisplayModeIcon(textDisplayMode)
                    }
                }
            }
        }
    }
}
