/*
 * Shows a full-screen remote-control overlay for a TV cast session, drawn only while visible is
 * true. Most state comes from the caller through values and callbacks; the only state kept here is
 * whether the speed panel is open. A Box stacks the layers in drawing order: a dark scrim, then
 * the header, stop button and transport controls, then each side panel with its own tap-to-close
 * scrim. The speed panel and the playback-settings panel both slide in at the right edge, and
 * opening either one closes the other.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings

import kotlinx.coroutines.CoroutineScope

/**
 * TV cast remote overlay: full-screen dialog with scrim, header, transport controls, and TV settings panels.
 */
@Composable
fun FollowReadCastRemoteOverlay(
    visible: Boolean,
    segments: List<Segment>,
    castSegmentIndex: Int,
    onCastSegmentIndex: (Int) -> Unit,
    lastTvIsPlaying: Boolean?,
    onLastTvIsPlaying: (Boolean) -> Unit,
    scope: CoroutineScope,
    tvCastSession: TvCastSession,
    onCastStatus: (String) -> Unit,
    textDisplayMode: Int,
    onCycleTextDisplayMode: () -> Unit,
    showTvPlaybackSettings: Boolean,
    onToggleTvPlaybackSettings: () -> Unit,
    onDismissTvPlaybackSettings: () -> Unit,
    tvRemoteSettings: PlaybackSettings,
    onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    totalDurationSec: Double,
    tvRemoteDisplayPosSec: Double,
    showTextDisplayModeButton: Boolean,
    effectiveSegments: List<Segment>,
    onSnapshotTvPosition: () -> Unit,
    onSeekTv: (Long) -> Unit,
    onToggleFavorite: () -> Unit,
    showFavoriteButton: Boolean,
    onStopCast: () -> Unit
) {
    // Returning before any remember call drops the remembered state while hidden, so the speed
    // panel starts closed each time the overlay comes back.
    if (!visible) return
    var showTvSpeedPanel by remember { mutableStateOf(false) }
    // Keyed on the caller's flag, this runs again whenever that flag changes. When the
    // playback-settings panel opens by any route, including a change made by the caller, the speed
    // panel closes so the two do not overlap at the right edge.
    LaunchedEffect(showTvPlaybackSettings) {
        if (showTvPlaybackSettings) showTvSpeedPanel = false
    }
    // Each clickable scrim gets its own remembered interaction source, so it survives
    // recomposition. With indication set to null below, taps show no ripple.
    val scrimInteraction = remember { MutableInteractionSource() }
    val tvSpeedPanelScrimInteraction = remember { MutableInteractionSource() }
    val tvPlaybackPanelScrimInteraction = remember { MutableInteractionSource() }

    // The favorite loop option is offered only when at least one segment is flagged not
    // proficient.
    val hasNotProficient = segments.any { it.isNotProficient }
    // Options are key-to-label pairs in display order. The article loop is always present, and the
    // sentence loop needs at least one segment. With three segments, one of them not proficient,
    // all three options appear; with an empty list, only the article option appears.
    val loopOptions =
        buildList {
            if (segments.isNotEmpty()) add("sentence" to "单句循环")
            add("article" to "单篇循环")
            if (hasNotProficient) add("favorite" to "收藏循环")
        }
    // Only the shown choice is overridden. With an empty list, a stored loopMode of "sentence"
    // still shows "article" as selected, matching the one guaranteed option, while
    // tvRemoteSettings itself is left unchanged.
    val loopSelected: String =
        if (segments.isEmpty()) "article" else tvRemoteSettings.loopMode
    // Passed to the transport controls as their log tag.
    val logTag = "TvCastRemoteUI"
    // Back press and outside taps are disabled and the dismiss callback is empty, so the dialog
    // goes away only when the caller sets visible to false. The default width limit and
    // system-window fitting are turned off so the content can cover the whole screen, under the
    // system bars.
    Dialog(
        onDismissRequest = { },
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Bottom layer: a dark scrim whose empty click handler takes taps that miss the
            // controls above it.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.88f))
                        .clickable(interactionSource = scrimInteraction, indication = null) { }
            )
            // System-bar insets are applied only here, so the scrim behind this column still
            // reaches the screen edges.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.systemBars)
                        .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The weight makes the title column take the remaining width, which leaves the
                    // fixed 40 dp button at the right.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "精听理解投屏中",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White,
                            textAlign = TextAlign.Start,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            text = "音视频在电视端播放，以下按钮用于投屏遥控与控制。",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.82f),
                            textAlign = TextAlign.Start,
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .fillMaxWidth()
                        )
                    }
                    // Closes the speed panel first, then flips the caller's playback-settings
                    // flag, so this header button both opens and closes the settings panel.
                    IconButton(
                        onClick = {
                            showTvSpeedPanel = false
                            onToggleTvPlaybackSettings()
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .background(Color.White.copy(alpha = 0.14f), CircleShape)
                    ) {
                        TvCastCloseIcon()
                    }
                }
                // This spacer and the one after the stop button split the leftover height equally,
                // which centers the stop button between the header and the transport controls.
                Spacer(Modifier.weight(1f))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The stop action goes straight to the caller; nothing here hides the overlay.
                    IconButton(
                        onClick = onStopCast,
                        modifier =
                            Modifier
                                .size(48.dp)
                                .background(Color(0xFFB91C1C), CircleShape)
                    ) {
                        TvCastStopIcon()
                    }
                    Text(
                        text = "结束投屏",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.88f),
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
                Spacer(Modifier.weight(1f))
                // A 60% black backing keeps the controls readable over the scrim.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Black.copy(alpha = 0.6f)
                ) {
                    // The controls receive both the full segment list and effectiveSegments, plus
                    // the caller's current index. Sentence picks and seeks in milliseconds are
                    // passed on unchanged. Opening the speed panel dismisses the playback settings
                    // before showing it.
                    TvCastRemoteControls(
                        totalDurationSec = totalDurationSec,
                        droppedOrTvPositionSec = tvRemoteDisplayPosSec,
                        onSeek = { ms -> onSeekTv(ms) },
                        scope = scope,
                        onSnapshotPosition = onSnapshotTvPosition,
                        logTag = logTag,
                        session = tvCastSession,
                        lastTvIsPlaying = lastTvIsPlaying,
                        onLastCastIsPlaying = onLastTvIsPlaying,
                        onTvStatus = onCastStatus,
                        segments = segments,
                        playIndex = castSegmentIndex,
                        effectiveSegments = effectiveSegments,
                        showFavoriteInTransportRow = showFavoriteButton,
                        onToggleFavorite = onToggleFavorite,
                        showTextDisplayModeButton = showTextDisplayModeButton,
                        onCycleTextDisplayMode = onCycleTextDisplayMode,
                        onSelectSentenceIndex = { i -> onCastSegmentIndex(i) },
                        onOpenSpeedPanel = {
                            onDismissTvPlaybackSettings()
                            showTvSpeedPanel = true
                        },
                        mainActiveSettings = tvRemoteSettings,
                        textDisplayMode = textDisplayMode
                    )
                }
            }
            // Drawn after the main column, so it covers it. It comes before the panel so the panel
            // stays on top, and it appears and disappears at once while the panel slides.
            if (showTvSpeedPanel) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .clickable(
                            interactionSource = tvSpeedPanelScrimInteraction,
                            indication = null
                        ) { showTvSpeedPanel = false }
                )
            }
            // Visibility follows showTvSpeedPanel. The slide offsets equal the panel's
            // own width, so it moves in from and out past the right edge.
            AnimatedVisibility(
                visible = showTvSpeedPanel,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally { w -> w },
                exit = slideOutHorizontally { w -> w }
            ) {
                // The speed panel changes tvRemoteSettings only through the callback. What it
                // shows updates only when the caller passes back the new settings.
                TvSpeedPanel(
                    tvRemoteSettings,
                    onTvRemoteSettingsChange,
                    onDismiss = { showTvSpeedPanel = false }
                )
            }
            // Same scrim pattern as the speed panel, but closing goes through the caller, because
            // the caller owns this flag.
            if (showTvPlaybackSettings) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .clickable(
                            interactionSource = tvPlaybackPanelScrimInteraction,
                            indication = null
                        ) { onDismissTvPlaybackSettings() }
                )
            }
            // Aligned CenterEnd like the speed panel, so both use the same slot. Because it is
            // drawn last, it sits on top if both are briefly visible.
            AnimatedVisibility(
                visible = showTvPlaybackSettings,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally { w -> w },
                exit = slideOutHorizontally { w -> w }
            ) {
                // Picking a loop mode copies the current settings with the new mode and passes
                // them up. The highlighted option moves only after the caller supplies the updated
                // settings.
                TvPlaybackPanel(
                    onDismiss = onDismissTvPlaybackSettings,
                    loopModeOptions = loopOptions,
                    selectedLoopMode = loopSelected,
                    onLoopModeSelect = { mode ->
                        onTvRemoteSettingsChange(tvRemoteSettings.copy(loopMode = mode))
                    },
                    mainActiveSettings = tvRemoteSettings
                )
            }
        }
    }
}
