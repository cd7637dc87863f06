/*
 * Casts one study material to a TV receiver and then works as its remote control. The material,
 * segments, play URL and settings come from the follow-read ViewModel for FOLLOW_READ; the other
 * two sources read material from the follow-along ViewModel. Connection, position, segment and
 * recording state live in remembered holders that are handed to action factories such as
 * TvConnectAction and SegmentCycleAction, which read and write them. Once connected, effects poll
 * TV playback, re-send speed, config and subtitle settings on each change, and extrapolate the
 * shown position from the last anchor. The recording controls shown depend on the source.
 */
package com.norvotia.followread.ui.cast

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.player.DubbingViewModel
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.FollowReadViewModel
import com.norvotia.followread.ui.player.seekToSegmentIndex
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * TV cast page: find a receiver (scan or the remembered one), pair by PIN, cast the current material,
 * then remote-control the TV; follow-along and dubbing get their recording controls.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun TvCastScreen(
    materialPublicId: String,
    studyDurationMinutes: Int,
    selectedIndex: Int,
    tvCastSource: TvCastSource,
    followReadViewModel: FollowReadViewModel,
    followAlongViewModel: FollowAlongViewModel,
    dubbingViewModel: DubbingViewModel?,
    exoPlayer: ExoPlayer,
    studyRepo: StudyRepository,
    onBack: () -> Unit,
    initialTextDisplayMode: Int = 2,
) {
    val source = tvCastSource
    val sharedFollowReadPlayer = exoPlayer
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `remember` keeps one session and one orchestrator across recompositions, and both are built
    // on the application context rather than the Activity.
    val tvCastSession = remember { TvCastSession(context.applicationContext) }
    val orchestrator = remember { CastConnectOrchestrator(context.applicationContext) }
    // Only FOLLOW_READ reads `followReadViewModel`. FOLLOW_ALONG and DUBBING both take material,
    // segments and play URL from `followAlongViewModel` and differ only in where their settings
    // come from.
    val fromFollowRead = source == TvCastSource.FOLLOW_READ
    val frState by followReadViewModel.uiState.collectAsState()
    val faState by followAlongViewModel.uiState.collectAsState()
    val faSettings by followAlongViewModel.settings.collectAsState()
    // Dubbing settings are held here because `dubbingViewModel` may be null. In that case the
    // collecting effect does nothing and a default `PlaybackSettings()` stays in use.
    val dubbingPlaybackSettings = remember { mutableStateOf(PlaybackSettings()) }
    LaunchedEffect(dubbingViewModel) { dubbingViewModel?.settings?.collect(DubbingSettingsCollector(dubbingPlaybackSettings)) }
    // The material is loaded only when the ViewModel for this source does not already hold this
    // publicId, so an already loaded material is not fetched again. The effect restarts only when
    // `materialPublicId` changes.
    LaunchedEffect(materialPublicId) {
        if (fromFollowRead) {
            if (frState.material?.publicId != materialPublicId) followReadViewModel.loadMaterial(materialPublicId)
        } else if (faState.material?.publicId != materialPublicId) {
            followAlongViewModel.loadMaterial(materialPublicId)
        }
    }
    val material = if (fromFollowRead) frState.material else faState.material
    val segments = if (fromFollowRead) frState.segments else faState.segments
    val playUrlForTvCast = if (fromFollowRead) frState.playUrl else faState.playUrl
    // These settings are passed to the connect actions and seed `tvRemoteSettings` below.
    val settings = when (source) {
        TvCastSource.FOLLOW_READ -> frState.playbackSettings
        TvCastSource.FOLLOW_ALONG -> faSettings
        TvCastSource.DUBBING -> dubbingPlaybackSettings.value
    }
    // This is the larger of the material duration (or `studyDurationMinutes` × 60 when it is null)
    // and the last segment's end, in ms. For example, durationSec 120 with a last endSec of 123.4
    // gives max(120000, 123400) = 123400. No material, no segments and 5 minutes gives 300000.
    val totalMsInit = maxOf(
        (material?.durationSec ?: (studyDurationMinutes * 60)) * 1000L,
        ((segments.lastOrNull()?.endSec ?: 0.0) * 1000).toLong(),
    )

    // A blank status hides the status line in the layout.
    val castStatus = remember { mutableStateOf("") }
    val tvPreloading = remember { mutableStateOf(false) }
    val tvCastSecretInput = remember { mutableStateOf("") }
    val textDisplayMode = remember { mutableStateOf(initialTextDisplayMode) }
    // A negative incoming index, such as -1, starts the remote at segment 0.
    val castSegmentIndex = remember { mutableStateOf(selectedIndex.coerceAtLeast(0)) }
    val coreAnalysis = remember { mutableStateOf<CoreAnalysisResponse?>(null) }
    // This is seeded from `settings` only on first composition, because `remember` has no key.
    // Later changes to `settings` do not flow in, while every write here is what gets synced to
    // the TV.
    val tvRemoteSettings = remember { mutableStateOf(settings) }
    val tvCastingConnected = remember { mutableStateOf(false) }
    // Null means the TV play state is not known yet. Only an explicit true drives the progress
    // tick and the position extrapolation.
    val lastTvIsPlaying = remember { mutableStateOf<Boolean?>(null) }
    // The anchor pair is a TV position in ms and the `elapsedRealtime` when it was taken. The
    // shown position is the anchor plus the elapsed time scaled by speed.
    val tvRemotePositionAnchorMs = remember { mutableStateOf(0L) }
    val tvRemotePositionAnchorAtElapsed = remember { mutableStateOf(0L) }
    // This counter only forces recomposition so that the extrapolated position is recomputed.
    val tvRemoteProgressTick = remember { mutableStateOf(0) }
    val tvDevices = remember { mutableStateOf<List<TvReceiverDevice>>(emptyList()) }
    val tvScanRunning = remember { mutableStateOf(false) }
    val showTvPlaybackSettings = remember { mutableStateOf(false) }
    val showTvSpeedPanel = remember { mutableStateOf(false) }
    // The map is keyed by segment index, and the durations map uses the same keys.
    val followAlongRecordings = remember { mutableStateMapOf<Int, String>() }
    val followAlongRecordingDurationsMs = remember { mutableStateMapOf<Int, Long>() }
    val isFollowAlongRecording = remember { mutableStateOf(false) }
    val followAlongRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val followAlongRecordingStartTimeMs = remember { mutableStateOf<Long?>(null) }
    val followAlongRecordingFilePath = remember { mutableStateOf<String?>(null) }
    val followAlongOneShotJob = remember { mutableStateOf<Job?>(null) }
    // Paths and durations are parallel lists, one entry per dubbing take, in order.
    val dubbingRecordingPaths = remember { mutableStateListOf<String>() }
    val dubbingRecordingDurationsMs = remember { mutableStateListOf<Long>() }
    val dubbingPlayJob = remember { mutableStateOf<Job?>(null) }
    val dubbingCountdownJob = remember { mutableStateOf<Job?>(null) }
    val dubbingRecordingFilePath = remember { mutableStateOf<String?>(null) }
    val dubbingRecordingStartTimeMs = remember { mutableStateOf<Long?>(null) }
    val dubbingRecordingDurationMs = remember { mutableStateOf(0L) }
    val dubbingRecordingStartPositionMs = remember { mutableStateOf<Long?>(null) }
    val dubbingNextStartPositionMs = remember { mutableStateOf<Long?>(null) }

    // A failed fetch leaves `coreAnalysis` null, and the connect actions receive it as is.
    LaunchedEffect(materialPublicId) {
        studyRepo.getCoreAnalysis(materialPublicId).onSuccess { coreAnalysis.value = it }
    }
    // The context is unwrapped down to its Activity. The result may be null, in which case
    // orientation and immersive mode are left alone.
    val activity = remember(context) { context.findActivity() }
    // Landscape and immersive mode are applied on entry. `TvCastActivityDisposable` is returned as
    // this effect's dispose handler.
    DisposableEffect(activity) {
        activity?.let {
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            setTvCastImmersive(it)
        }
        TvCastActivityDisposable(activity)
    }
    // When the screen leaves composition, the follow-along one-shot job, the recorder and the
    // recording flag are handed to the disposable for cleanup.
    DisposableEffect(Unit) { FollowAlongRecordingDisposable(this, followAlongOneShotJob, followAlongRecorder, isFollowAlongRecording) }
    // Back goes through `handleBack` with the session and connected flag instead of calling
    // `onBack` directly.
    BackHandler { handleBack(onBack, scope, tvCastingConnected, tvCastSession) }

    val connected = tvCastingConnected.value
    // Status polling while connected; the shown position runs on from the last anchor between polls.
    LaunchedEffect(connected) {
        // Polling runs only while `connected` stays true. When it flips, Compose cancels this
        // effect and starts a new one that does nothing.
        if (connected) monitorTvPlayback(tvCastSession, lastTvIsPlaying, totalMsInit, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed)
    }
    LaunchedEffect(connected, lastTvIsPlaying.value) {
        // Every 500 ms while the TV is known to be playing, the tick is bumped. The loop ends when
        // playback pauses or becomes unknown, or when the cast disconnects.
        while (connected && lastTvIsPlaying.value == true) {
            delay(500)
            tvRemoteProgressTick.value += 1
        }
    }
    // This restarts on every settings change, which cancels any send still in flight. Speed is
    // sent before the full config.
    LaunchedEffect(connected, tvRemoteSettings.value) {
        if (connected) {
            runCatching {
                tvCastSession.sendPlaybackSpeed(tvRemoteSettings.value.speed)
                tvCastSession.sendPlaybackConfig(tvRemoteSettings.value)
            }.onFailure {
                // A cancelled sync (the settings changed again, or the cast ended) is no failure.
                if (it is CancellationException) throw it
                castStatus.value = "TV 设置同步失败：${it.message}"
            }
        }
    }
    LaunchedEffect(connected, textDisplayMode.value) {
        if (connected) {
            val mode = textDisplayMode.value
            // Mode 3 turns subtitles off and mode 0 hides the translation. For example, mode 2
            // sends enabled and translation on, and mode 0 sends enabled with translation off.
            runCatching { tvCastSession.sendSubtitleConfig(enabled = mode != 3, showTranslation = mode != 0, textDisplayMode = mode) }
                .onFailure {
                    if (it is CancellationException) throw it
                    castStatus.value = "TV 设置同步失败：${it.message}"
                }
        }
    }

    // The favorite loop limits navigation to segments flagged `isNotProficient`. The other modes
    // use every segment.
    val effectiveSegments =
        if (tvRemoteSettings.value.loopMode == "favorite") segments.filter { it.isNotProficient } else segments
    // Reading the tick subscribes this composition to it. Without this read, the 500 ms bumps
    // would not recompose the screen and the shown position would freeze between polls.
    tvRemoteProgressTick.value
    // An unparsable speed string is treated as 1×.
    val speed = tvRemoteSettings.value.speed.toFloatOrNull() ?: 1f
    // For example, an anchor of 10000 ms, 2000 ms elapsed since it and speed "1.5" give playedMs
    // 3000 and a shown position of 13.0 s. The sum is clamped to 0..`totalMsInit`.
    val playedMs = if (lastTvIsPlaying.value == true) {
        ((SystemClock.elapsedRealtime() - tvRemotePositionAnchorAtElapsed.value).coerceAtLeast(0L) * speed).toLong()
    } else 0L
    val tvRemoteDisplayPosSec = (tvRemotePositionAnchorMs.value + playedMs).coerceIn(0L, totalMsInit) / 1000.0
    // Whenever a new anchor arrives while the TV plays, its second is mapped to a segment index. A
    // negative result keeps the current index.
    LaunchedEffect(tvRemotePositionAnchorMs.value) {
        if (lastTvIsPlaying.value == true && effectiveSegments.isNotEmpty()) {
            val idx = seekToSegmentIndex(segments, effectiveSegments, tvRemotePositionAnchorMs.value / 1000.0)
            if (idx >= 0) castSegmentIndex.value = idx
        }
    }
    // "sentence" is offered only when there are segments, and "favorite" only when some segment is
    // flagged. "article" is always offered.
    val loopOptions = buildList {
        if (segments.isNotEmpty()) add("sentence" to "单句循环")
        add("article" to "单篇循环")
        if (segments.any { it.isNotProficient }) add("favorite" to "收藏循环")
    }
    // With no segments, "article" is forced even if the saved loop mode says otherwise.
    val loopSelected = if (segments.isEmpty()) "article" else tvRemoteSettings.value.loopMode
    // This is the current segment's position within `effectiveSegments`, matched by id. It is -1
    // when the index is out of range or the segment is filtered out, such as a proficient segment
    // in the favorite loop.
    val currentEffIdx = segments.getOrNull(castSegmentIndex.value)?.let { cur -> effectiveSegments.indexOfFirst { it.id == cur.id } } ?: -1
    val canCycleSegments = tvCastingConnected.value && effectiveSegments.isNotEmpty()

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize()) {
            // The top bar gets the session and connected flag so its back action can deal with an
            // active cast.
            TvCastTopBar(onBack, scope, tvCastingConnected, tvCastSession)
            Column(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(material?.title.orEmpty(), color = Color.White, style = MaterialTheme.typography.titleMedium)
                if (castStatus.value.isNotBlank()) Text(castStatus.value, color = Color.White.copy(alpha = 0.8f))
                // While disconnected, the screen offers quick connect to the remembered TV, PIN
                // entry with scanning, and the list of found devices.
                if (!connected) {
                    // Quick connect appears only when the orchestrator has a remembered endpoint.
                    // Once that device is found, a `TvConnectAction` is built and invoked at once
                    // by the trailing call.
                    if (orchestrator.rememberedEndpoint() != null) {
                        Button(onClick = {
                            quickConnectRememberedTv(scope, orchestrator, tvCastSession, castStatus) { dev ->
                                TvConnectAction(
                                    scope, dev, sharedFollowReadPlayer, playUrlForTvCast,
                                    context, tvCastSession, materialPublicId, source, segments, totalMsInit, settings, castStatus,
                                    tvPreloading, tvCastSecretInput, textDisplayMode, castSegmentIndex, coreAnalysis, tvRemoteSettings,
                                    tvCastingConnected, lastTvIsPlaying, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed,
                                    tvRemoteProgressTick,
                                )()
                            }
                        }) { Text("快速连接上次的电视") }
                    }
                    // `TvPinAndScan` fills `tvCastSecretInput` and `tvDevices`, and both are read
                    // by the connect actions.
                    TvPinAndScan(
                        scope, context, tvCastSecretInput, tvScanRunning, castStatus, tvDevices,
                        OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
                    )
                    // Each device row connects with the same arguments as quick connect, so both
                    // paths leave the same state behind.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        content = TvDeviceListContent(
                            tvDevices, tvPreloading, scope, sharedFollowReadPlayer, playUrlForTvCast, context, tvCastSession,
                            materialPublicId, source, segments, totalMsInit, settings, castStatus, tvCastSecretInput,
                            textDisplayMode, castSegmentIndex, coreAnalysis, tvRemoteSettings, tvCastingConnected, lastTvIsPlaying,
                            tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed, tvRemoteProgressTick,
                        ),
                    )
                } else {
                    // The index is shown 1-based. For example, index 2 of 10 segments shows
                    // "3/10".
                    segments.getOrNull(castSegmentIndex.value)?.let {
                        Text("${castSegmentIndex.value + 1}/${segments.size}  ${it.text}", color = Color.White)
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        when (source) {
                            // The three playback buttons share `followAlongOneShotJob`, so
                            // starting one sentence replaces the job another button stored.
                            TvCastSource.FOLLOW_ALONG -> {
                                OutlinedButton(onClick = PreviousSegmentPlayAction(canCycleSegments, currentEffIdx, effectiveSegments, segments, totalMsInit, scope, tvRemoteSettings, castSegmentIndex, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed, followAlongOneShotJob, lastTvIsPlaying, tvCastSession, castStatus)) { Text("上一句") }
                                OutlinedButton(onClick = PlaySegmentOneShotAction(castSegmentIndex, segments, totalMsInit, scope, tvRemoteSettings, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed, followAlongOneShotJob, lastTvIsPlaying, tvCastSession, castStatus)) { Text("播放本句") }
                                OutlinedButton(onClick = SegmentCycleAction(canCycleSegments, currentEffIdx, effectiveSegments, segments, totalMsInit, scope, tvRemoteSettings, castSegmentIndex, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed, followAlongOneShotJob, lastTvIsPlaying, tvCastSession, castStatus)) { Text("下一句") }
                                Button(onClick = FollowAlongRecordingToggle(this@Box, followAlongRecordings, followAlongRecordingDurationsMs, followAlongViewModel, segments, context, materialPublicId, isFollowAlongRecording, followAlongRecorder, followAlongRecordingStartTimeMs, followAlongRecordingFilePath, castSegmentIndex, castStatus)) {
                                    Text(if (isFollowAlongRecording.value) "停止录音" else "跟读录音")
                                }
                                // This is enabled only when a recording is stored under the
                                // current segment index.
                                OutlinedButton(
                                    onClick = PlayFollowAlongRecordingAction(followAlongRecordings, followAlongRecordingDurationsMs, segments, scope, castSegmentIndex, tvRemoteSettings, followAlongOneShotJob, lastTvIsPlaying, totalMsInit, tvCastSession, castStatus),
                                    enabled = followAlongRecordings.containsKey(castSegmentIndex.value),
                                ) { Text("播放我的跟读") }
                            }
                            TvCastSource.DUBBING -> {
                                // Dubbing reuses `isFollowAlongRecording` and
                                // `followAlongRecorder`, so this label and the end-cast action see
                                // the same recorder state as follow-along.
                                Button(onClick = FollowAlongToggleAction(this@Box, dubbingRecordingPaths, dubbingRecordingDurationsMs, dubbingViewModel, scope, dubbingPlayJob, isFollowAlongRecording, dubbingRecordingFilePath, followAlongRecorder, dubbingRecordingStartTimeMs, dubbingRecordingDurationMs, dubbingRecordingStartPositionMs, dubbingNextStartPositionMs, tvCastSession, lastTvIsPlaying, totalMsInit, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed, dubbingCountdownJob, context, materialPublicId, castStatus)) {
                                    Text(if (isFollowAlongRecording.value) "结束配音" else "开始配音")
                                }
                                OutlinedButton(onClick = DubbingPlayAction(scope, dubbingRecordingFilePath, dubbingRecordingDurationMs, dubbingPlayJob, totalMsInit, dubbingRecordingStartPositionMs, tvRemoteSettings, tvCastSession, castStatus, lastTvIsPlaying, dubbingNextStartPositionMs, tvRemotePositionAnchorMs)) { Text("播放上一段") }
                                OutlinedButton(onClick = DubbingPlayStarter(dubbingRecordingPaths, scope, dubbingPlayJob, dubbingRecordingDurationsMs, totalMsInit, tvRemoteSettings, tvCastSession, castStatus, lastTvIsPlaying, dubbingNextStartPositionMs, tvRemotePositionAnchorMs)) { Text("播放完整配音") }
                                OutlinedButton(onClick = DubbingStopAction(this@Box, dubbingRecordingPaths, dubbingRecordingDurationsMs, scope, dubbingCountdownJob, dubbingPlayJob, isFollowAlongRecording, followAlongRecorder, dubbingRecordingFilePath, dubbingRecordingStartTimeMs, dubbingRecordingDurationMs, dubbingRecordingStartPositionMs, dubbingNextStartPositionMs, tvCastSession, lastTvIsPlaying)) { Text("重新配音") }
                            }
                            // Follow-read casts get no recording controls.
                            TvCastSource.FOLLOW_READ -> Unit
                        }
                    }
                    // The overlay's callbacks write the same anchor, segment index and play-state
                    // holders that the effects above read.
                    FollowReadCastRemoteOverlayContent(
                        totalDurationSec = totalMsInit / 1000.0,
                        tvRemoteDisplayPosSec = tvRemoteDisplayPosSec,
                        onSeekTv = SeekTvOnSeek(totalMsInit, segments, effectiveSegments, tvRemoteDisplayPosSec, scope, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed, castSegmentIndex, tvCastSession, castStatus),
                        scope = scope,
                        onSnapshotTvPosition = SnapshotTvPosition(totalMsInit, tvRemoteSettings, tvRemotePositionAnchorAtElapsed, lastTvIsPlaying, tvRemotePositionAnchorMs),
                        logTag = "TvCastScreen",
                        lastTvIsPlaying = lastTvIsPlaying.value,
                        onLastTvIsPlaying = TvLastPlayingSetter(lastTvIsPlaying),
                        onCastStatus = CastStatusSetter(castStatus),
                        tvCastSession = tvCastSession,
                        segments = segments,
                        castSegmentIndex = castSegmentIndex.value,
                        onCastSegmentIndex = TvSegmentIndexHandler(segments, totalMsInit, tvRemoteDisplayPosSec, castSegmentIndex, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed),
                        showTvSpeedPanel = showTvSpeedPanel,
                        tvRemoteSettings = tvRemoteSettings.value,
                        effectiveSegments = effectiveSegments,
                        showFavoriteButton = true,
                        onToggleFavorite = if (fromFollowRead) {
                            // For follow-read, the favorite button toggles proficiency through
                            // `followReadViewModel`.
                            ToggleProficientOnClick(scope, segments, followReadViewModel, tvCastSession, effectiveSegments, tvRemoteDisplayPosSec, castSegmentIndex)
                        } else {
                            // For the other sources, the favorite button is backed by
                            // `followAlongViewModel` instead.
                            SegmentIndexSeekAction(scope, segments, followAlongViewModel, tvCastSession, effectiveSegments, tvRemoteDisplayPosSec, castSegmentIndex)
                        },
                        showTextDisplayModeButton = true,
                        textDisplayMode = textDisplayMode.value,
                        onCycleTextDisplayMode = TvTextDisplayModeToggle(textDisplayMode),
                        onDismissTvPlaybackSettings = TvPlaybackSettingsDismiss(showTvPlaybackSettings),
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = TvPlaybackSettingsToggle(showTvPlaybackSettings)) { Text("播放设置") }
                        Button(
                            onClick = if (fromFollowRead) {
                                // The follow-read end-cast action disconnects and resets play
                                // state, the segment index and the status.
                                TvCastDisconnectAction(scope, tvCastSession, tvCastingConnected, lastTvIsPlaying, castSegmentIndex, castStatus)
                            } else {
                                // The other sources' end-cast action also receives the dubbing
                                // jobs and the recorder, so recording and playback are wound down
                                // along with the cast.
                                FollowAlongStopAction(scope, dubbingCountdownJob, dubbingPlayJob, followAlongRecorder, isFollowAlongRecording, tvCastSession, tvCastingConnected, lastTvIsPlaying, castSegmentIndex, castStatus)
                            },
                        ) { Text("结束投屏") }
                    }
                }
            }
        }
        // Both panels are siblings drawn over the main column and slide in from the end edge.
        AnimatedVisibility(
            visible = showTvSpeedPanel.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(initialOffsetX = SpeedPanelEnterOffset),
            exit = slideOutHorizontally(targetOffsetX = SpeedPanelExitOffset),
        ) {
            // Speed changes receive both `dubbingViewModel` and `tvRemoteSettings`. Any write to
            // `tvRemoteSettings` restarts the sync effect above.
            SpeedPanelVisibilityContent(tvRemoteSettings.value, SpeedPanelSettingsChange(dubbingViewModel, tvRemoteSettings), showTvSpeedPanel)
        }
        AnimatedVisibility(
            visible = showTvPlaybackSettings.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(initialOffsetX = SettingsCardEnterOffset),
            exit = slideOutHorizontally(targetOffsetX = SettingsCardExitOffset),
        ) {
            // `TvRemoteSettingsCard` returns a composable taking the AnimatedVisibility scope,
            // which is applied here with `this`.
            TvRemoteSettingsCard(showTvPlaybackSettings, tvRemoteSettings.value, TvRemoteSettingsSetter(tvRemoteSettings), loopOptions, loopSelected)(this)
        }
    }
}

/**
 * This walks `baseContext` links until an Activity is found. It returns null for a context that is
 * neither an Activity nor a wrapper.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
