/*
 * Shows a material's segments that are marked as not proficient and plays the audio span of each
 * one on a single ExoPlayer, looping it according to the playback settings. The view model loads
 * the material, and the core analysis is fetched on its own to supply each sentence's translation.
 * Tapping a card writes that segment's start and end milliseconds into local state and seeks the
 * player. A polling effect keyed on that state pauses the player at the end of the span, waits out
 * the loop interval and seeks back, until the repeat count is reached and the state is cleared. A
 * player listener pushes the playing flag and speed back into the view model, and its
 * uiState.isPlaying decides which card is highlighted.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlinx.coroutines.delay

@Composable
fun PracticeScreen(
    materialPublicId: String,
    viewModel: FollowReadViewModel,
    onBack: () -> Unit,
    onNavigateToFollowAlong: (Int?) -> Unit
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on the id, so the load runs again only when a different material is opened, not on
    // every recomposition.
    LaunchedEffect(materialPublicId) {
        viewModel.loadMaterial(materialPublicId)
    }
    // Sentence translations come with the core analysis.
    val coreAnalysis by produceState<CoreAnalysisResponse?>(null, materialPublicId) {
        // The state starts as null, and getOrNull turns a failed fetch into null too, so in both
        // cases the translation lines stay empty rather than failing.
        value = viewModel.studyRepo.getCoreAnalysis(materialPublicId).getOrNull()
    }

    // Filtered again only when the segments list instance in uiState changes.
    val notProficientSegments = remember(uiState.segments) {
        uiState.segments.filter { it.isNotProficient }
    }

    // 从设置中读取循环参数
    val loopInterval = uiState.playbackSettings.loopInterval
    // Worked values: "0.5" gives 500 ms, "-2" is coerced to 0 so there is no wait between plays,
    // and an unparsable value such as "abc" falls back to 1000 ms.
    val loopIntervalMs = remember(loopInterval) {
        // 循环间隔格式为秒（如"1", "2", "0.5"），转换为毫秒
        val intervalSec = loopInterval.toFloatOrNull()?.coerceAtLeast(0f) ?: 1f
        (intervalSec * 1000).toLong()
    }
    val loopMode = uiState.playbackSettings.loopMode
    val repeatCount = uiState.playbackSettings.repeatCount
    // 句子循环时使用 repeatCount 设置；总循环时自动设为 "loop"
    val effectiveRepeatCount = remember(loopMode, repeatCount) {
        // For example, loopMode "sentence" with repeatCount "3" keeps "3", while any other mode
        // yields "loop", which the monitor below treats as unlimited repeats.
        if (loopMode == "sentence" || loopMode == "favorite") repeatCount else "loop"
    }

    // Unkeyed remember: one player lives for as long as this screen is composed, and it is
    // released in the dispose handler below.
    val player = remember { ExoPlayer.Builder(context).build() }

    // 当前播放的句子信息
    var currentPlayingSegmentId by remember { mutableStateOf<Long?>(null) }
    var currentSegmentStartMs by remember { mutableStateOf<Long?>(null) }
    var currentSegmentEndMs by remember { mutableStateOf<Long?>(null) }
    // 当前句子的循环播放次数（0 = 首次播放，1 = 第一遍循环，以此类推）
    var currentLoopPlayCount by remember { mutableStateOf(0) }

    // 释放 ExoPlayer
    DisposableEffect(Unit) {
        onDispose {
            // Clears the playing flag before release, because once the player is released the
            // listener can no longer report the stop to the view model.
            viewModel.togglePlayerPlaying(false)
            player.release()
        }
    }

    // 监听播放事件
    DisposableEffect(player, viewModel) {
        // This listener is the only way uiState.isPlaying and the player speed reach the view
        // model, and isPlaying in turn drives the card highlight.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                viewModel.togglePlayerPlaying(playing)
            }
            override fun onPlaybackParametersChanged(params: androidx.media3.common.PlaybackParameters) {
                viewModel.setPlayerPlaybackSpeed(params.speed)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
        }
    }

    // 播放进度监控 + 循环逻辑
    // key 包含 effectiveRepeatCount，循环设置变化时监控实例同步重建
    LaunchedEffect(
        currentPlayingSegmentId, currentSegmentStartMs, currentSegmentEndMs,
        loopIntervalMs, effectiveRepeatCount
    ) {
        // 新段落开始时重置循环计数
        if (currentPlayingSegmentId != null) {
            // The effect restarts whenever a key changes, including a change to the interval or
            // repeat settings in the middle of a loop, so the play count starts again from zero in
            // that case too.
            currentLoopPlayCount = 0
        }
        // Runs until the effect is cancelled by a key change or by leaving the composition.
        while (true) {
            // Polling means the pause can land up to one polling period past the segment end.
            delay(35)
            // With no segment selected, the loop keeps ticking but does nothing.
            val start = currentSegmentStartMs ?: continue
            val end = currentSegmentEndMs ?: continue

            if (player.isPlaying && player.currentPosition >= end) {
                player.pause()

                // Worked values: "3" gives 3, "0" is coerced to 1, and an unparsable string
                // becomes unlimited.
                val repeatInt = if (effectiveRepeatCount == "loop") Int.MAX_VALUE else effectiveRepeatCount.toIntOrNull()?.coerceAtLeast(1) ?: Int.MAX_VALUE
                // The repeat value counts total plays, including the first. With 3, the checks
                // after each play see counts 0, 1 and 2, and the stop happens after the third
                // play. With 1, playback stops after the first play.
                if (repeatInt != Int.MAX_VALUE && currentLoopPlayCount >= repeatInt - 1) {
                    // 达到设定循环次数: 停止播放并重置状态
                    currentLoopPlayCount = 0
                    // Clearing these keys restarts this effect. Because the id is now null, the
                    // count is not reset and the loop sits idle.
                    currentPlayingSegmentId = null
                    currentSegmentStartMs = null
                    currentSegmentEndMs = null
                } else {
                    // 继续循环：等待间隔后 seek 回起点并重新播放
                    currentLoopPlayCount++
                    if (loopIntervalMs > 0) {
                        // The player stays paused during this wait, so uiState.isPlaying is false
                        // and the card shows as not playing until the seek.
                        delay(loopIntervalMs)
                    }
                    if (currentPlayingSegmentId != null) {
                        player.seekTo(start)
                        player.playWhenReady = true
                    }
                }
            }
        }
    }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar("待练习的句子", onBack)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 页面副标题，说明来源材料
            Text(
                text = uiState.material?.title ?: "",
                modifier = Modifier.padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = AppVisualTokens.screenVerticalPadding),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // With no flagged segments, a centred message replaces both the list and the
            // follow-along button.
            if (notProficientSegments.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无待复习句子", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                // The weight gives the list the remaining height, so the button below always stays
                // on screen.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = AppVisualTokens.screenVerticalPadding),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // A card counts as playing by comparing start and end milliseconds rather than
                    // the id. The values are computed the same way as in the click handler, so
                    // they compare equal.
                    items(notProficientSegments) { segment ->
                        val isSegmentPlaying = uiState.isPlaying &&
                            currentSegmentStartMs == (segment.startSec * 1000).toLong() &&
                            currentSegmentEndMs == (segment.endSec * 1000).toLong()

                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // This is true only while the player reports that it is
                                    // playing. A tap during the loop-interval pause therefore
                                    // starts the segment afresh instead of stopping it.
                                    if (isSegmentPlaying) {
                                        // 再次点击停止循环
                                        player.pause()
                                        currentLoopPlayCount = 0
                                        // Nulling the keys restarts the monitor effect, which then
                                        // idles, so no further seek happens.
                                        currentPlayingSegmentId = null
                                        currentSegmentStartMs = null
                                        currentSegmentEndMs = null
                                    } else {
                                        // 点击卡片播放音频段（带有效循环）
                                        currentLoopPlayCount = 0
                                        // Changing these keys restarts the monitor with a zero
                                        // count. For example, startSec 1.25 becomes 1250 ms.
                                        currentPlayingSegmentId = segment.id
                                        currentSegmentStartMs = (segment.startSec * 1000).toLong()
                                        currentSegmentEndMs = (segment.endSec * 1000).toLong()
                                        // The media item is replaced and prepared on every tap. A
                                        // null playUrl is passed on as an empty string.
                                        player.setMediaItem(MediaItem.fromUri(uiState.playUrl ?: ""))
                                        player.prepare()
                                        // The speed comes from the settings string, for example
                                        // "1.5" gives 1.5f, and an unparsable value plays at 1f.
                                        // The listener then reports the applied speed back to the
                                        // view model.
                                        player.playbackParameters = PlaybackParameters(uiState.playbackSettings.speed.toFloatOrNull() ?: 1f)
                                        player.seekTo((segment.startSec * 1000).toLong())
                                        player.playWhenReady = true
                                    }
                                },
                            colors = CardDefaults.cardColors(
                                containerColor = if (isSegmentPlaying) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceVariant
                            )
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        imageVector = if (isSegmentPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                        contentDescription = "播放",
                                        tint = if (isSegmentPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.size(20.dp)
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = segment.text,
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.Medium
                                    )
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = coreAnalysis?.sentences?.firstOrNull { it.segmentId == segment.id }?.translationZh.orEmpty(),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // 循环播放中显示停止提示
                                if (isSegmentPlaying) {
                                    // The stop hint appears only while this card is the one
                                    // highlighted as playing.
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        text = "点击停止循环",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                }
                            }
                        }
                    }
                }

                // The click handler comes from PracticeNavigateFollowAlongAction, which is built
                // around the navigation callback.
                Button(
                    onClick = PracticeNavigateFollowAlongAction(onNavigateToFollowAlong),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppVisualTokens.screenHorizontalPadding, vertical = AppVisualTokens.screenVerticalPadding)
                        .height(44.dp)
                ) {
                    Text("跟读练习")
                }
            }
        }
    }
}
