/*
 * Runs the follow-read page around one shared ExoPlayer and FollowReadViewModel. The screen
 * function keeps all page state in remembered MutableStates and passes them down to the portrait
 * body, the landscape layer, the dialogs and the TV remote overlay, which write back into those
 * same objects. On each recomposition it derives values from the view model's UI state: the
 * effective segment list for the loop mode, the current effective index and the total duration.
 * Player listeners, TV polling and settings sync are started in DisposableEffect and
 * LaunchedEffect blocks keyed on the player, the session and the casting flag, so they are set up
 * once and torn down when those keys change. Landscape mode lays a full-screen layer over the
 * column and turns the activity until it ends.
 */
package com.norvotia.followread.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.FollowReadGuideStore
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.ui.cast.CastConnectOrchestrator
import com.norvotia.followread.ui.cast.CastStatusSetter
import com.norvotia.followread.ui.cast.FollowReadCastRemoteOverlay
import com.norvotia.followread.ui.cast.ToggleProficientOnClick
import com.norvotia.followread.ui.cast.TvCastSession
import com.norvotia.followread.ui.cast.TvLastPlayingSetter
import com.norvotia.followread.ui.cast.TvPlaybackSettingsDismiss
import com.norvotia.followread.ui.cast.TvPlaybackSettingsToggle
import com.norvotia.followread.ui.cast.TvRemoteSettingsSetter
import com.norvotia.followread.ui.cast.TvTextDisplayModeToggle
import com.norvotia.followread.ui.cast.monitorTvPlayback
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The follow-read page ("精听理解"): the portrait page (player, learning path, sentence list,
 * transport row, playback settings, tags, in-page sentence adjustment) and the landscape immersive
 * mode, joined from the ui/player pieces and [FollowReadViewModel].
 *
 * [durationSec] is the route's value, used as the material length until the material is loaded.
 */
@Composable
fun FollowReadScreen(
    materialPublicId: String,
    durationSec: Int,
    viewModel: FollowReadViewModel,
    exoPlayer: ExoPlayer,
    isPaidMember: () -> Boolean,
    onBack: () -> Unit,
    onPracticeClick: () -> Unit,
    onEnterCoreAnalysis: () -> Unit,
    onOpenFollowAlong: () -> Unit,
    onOpenDubbing: () -> Unit,
    onOpenSentencePractice: () -> Unit,
    onOpenPhrasePractice: () -> Unit,
    onOpenSegmentAdjustment: () -> Unit,
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; the landscape effect then skips the orientation
    // and system-bar changes.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState = uiStateHolder.value
    val settings = uiState.playbackSettings
    val segments = uiState.segments
    // Remembered without keys, so one store is kept per composition. It is built on the
    // application context, not the activity.
    val studyStatsStore = remember { StudyStatsStore(context.applicationContext) }

    // The TV-cast entry of this page (dialog, remote overlay) belongs to the cast area; its state lives here.
    val tvCastSession = remember { TvCastSession(context.applicationContext) }
    // Like the session, it is built once on the application context and shared by the top bar and
    // the cast dialog.
    val castConnectOrchestrator = remember { CastConnectOrchestrator(context.applicationContext) }
    // A shared status line: the settings sync, the TV seek and the cast actions write their
    // messages here.
    val castStatus = remember { mutableStateOf("") }
    val tvCastSecretInput = remember { mutableStateOf("") }
    // Playback settings for the TV, kept apart from the local settings. The effect keyed on them
    // sends speed, playback config and subtitle config to the TV whenever they change.
    val tvRemoteSettings = remember { mutableStateOf(PlaybackSettings()) }
    // Connected drives the polling and the settings sync. Reachable is passed separately to the
    // cast actions and the playback toggle.
    val tvCastingConnected = remember { mutableStateOf(false) }
    val tvRemoteReachable = remember { mutableStateOf(false) }
    // Null until the TV has reported a state. Only true makes the remote position advance between
    // anchors.
    val lastTvIsPlaying = remember { mutableStateOf<Boolean?>(null) }
    val lastTvSeekMs = remember { mutableStateOf<Long?>(null) }
    // The last known TV position in ms. Together with the elapsedRealtime value below it, it lets
    // the shown position be extrapolated without polling every frame.
    val tvRemotePositionAnchorMs = remember { mutableStateOf<Long?>(null) }
    val tvRemotePositionAnchorAtElapsed = remember { mutableStateOf(0L) }
    // When true together with connected, the phone acts only as a remote: the overlay shows, the
    // player area is blacked out and the play button controls the TV.
    val tvRemoteOnlyMode = remember { mutableStateOf(false) }
    // An index into the full segments list, not the effective one: the overlay looks it up with
    // segments.getOrNull.
    val castSegmentIndex = remember { mutableStateOf(0) }
    val showTvCastDialog = remember { mutableStateOf(false) }
    val showTvRemotePlaybackSettings = remember { mutableStateOf(false) }

    // Cycles 0 to 3. In landscape, 0 shows the sentence text, 1 the translation, 2 both and 3
    // neither; the TV gets subtitles off for 3 and no translation for 0.
    val textDisplayMode = remember { mutableStateOf(0) }
    val coreAnalysis = remember { mutableStateOf<CoreAnalysisResponse?>(null) }
    // Written by PlaybackPositionListener from the player area and read as positionSec for the
    // current segment, the slider and the time labels.
    val currentPositionSec = remember { mutableStateOf(0.0) }
    val pendingJumpFloorSec = remember { mutableStateOf<Double?>(null) }
    // sliderValue is a fraction from 0 to 1. isSliderDragging is shared by syncSliderValue and the
    // slider callbacks, so position updates and user drags both work on the same value.
    val sliderValue = remember { mutableStateOf(0f) }
    val isSliderDragging = remember { mutableStateOf(false) }
    // A counter that the speed, loop, interval, repeat, display-mode and volume controls increase
    // on each use, so code that reads it can react to any control interaction.
    val controlsInteractionKey = remember { mutableStateOf(0) }
    val isLandscape = remember { mutableStateOf(false) }
    val showPlaybackSettings = remember { mutableStateOf(false) }
    val showLandscapeSpeedPanel = remember { mutableStateOf(false) }
    val showLandscapeVolumePanel = remember { mutableStateOf(false) }
    // Starts from the player's volume at first composition and is then changed only through the
    // landscape volume panel.
    val landscapeVolume = remember { mutableStateOf(exoPlayer.volume) }
    val learningPathExpanded = remember { mutableStateOf(true) }
    val showTagSheet = remember { mutableStateOf(false) }
    val tagSheetSelectedNames = remember { mutableStateOf(emptyList<String>()) }
    val tagSheetInput = remember { mutableStateOf("") }
    val tagSheetError = remember { mutableStateOf<String?>(null) }
    val showSegmentEditSheet = remember { mutableStateOf(false) }
    val segmentEditText = remember { mutableStateOf("") }
    val segmentToEdit = remember { mutableStateOf<Segment?>(null) }
    // Null until the peaks for the loaded material arrive, or if loadWaveformPeaks returns null.
    val waveformPeaks = remember { mutableStateOf<FloatArray?>(null) }
    // Window bounds of the coach-mark targets, filled in by onGloballyPositioned callbacks as the
    // controls are laid out.
    val portraitCoachRects = remember { mutableStateOf(FollowReadPortraitCoachLayoutRects()) }
    val landscapeCoachRects = remember { mutableStateOf(FollowReadCoachLayoutRects()) }
    val showPortraitCoach = remember { mutableStateOf(false) }
    val portraitCoachStep = remember { mutableStateOf(0) }
    val showLandscapeCoach = remember { mutableStateOf(false) }
    val landscapeCoachStep = remember { mutableStateOf(0) }
    // Handed to the stats listener together with the stats store.
    val listenedMarkRequested = remember { mutableStateOf(false) }

    // The steps run in order in one coroutine: load the material, then fetch the core analysis,
    // then check the portrait coach. A failed analysis fetch leaves coreAnalysis as it was,
    // because only onSuccess writes it.
    LaunchedEffect(materialPublicId) {
        viewModel.loadMaterial(materialPublicId)
        viewModel.studyRepo.getCoreAnalysis(materialPublicId).onSuccess { coreAnalysis.value = it }
        if (FollowReadGuideStore.shouldShowPortraitCoachMarks(context.applicationContext)) showPortraitCoach.value = true
    }
    // Restarts when the material id changes and returns early while no material is loaded, so
    // peaks are fetched once per material.
    LaunchedEffect(uiState.material?.id) {
        val id = uiState.material?.id ?: return@LaunchedEffect
        waveformPeaks.value = viewModel.loadWaveformPeaks(id)?.peaks
    }

    // The first positive value wins: the material's duration, then the route's durationSec, then
    // the player's duration converted from ms (for example 95000 gives 95.0). Only when all three
    // are missing or not positive does it fall to 0.0.
    val totalDurationSec = (uiState.material?.durationSec ?: durationSec).toDouble().takeIf { it > 0 }
        ?: (exoPlayer.duration.takeIf { it > 0 }?.div(1000.0) ?: 0.0)
    val loopMode = settings.loopMode
    // Also decides whether the settings panel offers the "待练句" loop option.
    val hasNotProficient = segments.any { it.isNotProficient }
    // Favourite mode plays the not-proficient sentences; the other modes go through all of them.
    val effectiveSegments = remember(segments, loopMode) {
        // In favourite mode with no not-proficient sentence left, the full list is used, so
        // navigation never works on an empty list just because everything is proficient.
        if (loopMode == "favorite" && hasNotProficient) segments.filter { it.isNotProficient } else segments
    }
    // Read once so every derived value in this pass uses the same position.
    val positionSec = currentPositionSec.value
    // Article mode follows the player position; the other modes follow the selected sentence.
    val currentEffIdx = if (loopMode == "article" && !uiState.isAdjustmentMode) {
        // The position is mapped to an index in segments, whose id is then looked up in
        // effectiveSegments. If the lookup fails, the result is -1.
        segments.getOrNull(seekToSegmentIndex(segments, effectiveSegments, positionSec))
            ?.let { seg -> effectiveSegments.indexOfFirst { it.id == seg.id } } ?: -1
    } else {
        // The result is -1 when the selected sentence is not in the effective list, for example a
        // proficient sentence while favourite mode filters it out.
        effectiveSegments.indexOfFirst { it.id == segments.getOrNull(uiState.currentSegmentIndex)?.id }
    }
    // Null whenever the index is -1, which hides the star's filled state, the A/B readout and the
    // landscape text.
    val currentSegment = effectiveSegments.getOrNull(currentEffIdx)
    // Both flags are true for any non-empty list; the ends of the list are handled by the previous
    // and next actions themselves.
    val prevEnabled = effectiveSegments.isNotEmpty()
    val nextEnabled = effectiveSegments.isNotEmpty()

    // The fraction is clamped, so 30 s of 120 s gives 0.25 and any overshoot gives 1. It is
    // skipped when the duration is 0, because dividing by zero would give NaN or infinity.
    LaunchedEffect(positionSec, totalDurationSec) {
        if (totalDurationSec > 0) syncSliderValue((positionSec / totalDurationSec).toFloat().coerceIn(0f, 1f), isSliderDragging, sliderValue)
    }
    // Shared with PortraitBody's LazyColumn so this screen can scroll it.
    val listState = rememberLazyListState()
    // Re-scrolls when the current sentence or the effective list's length changes, so switching
    // loop mode also brings the current sentence into view.
    LaunchedEffect(currentEffIdx, effectiveSegments.size) {
        scrollToEffectiveSegment(effectiveSegments, currentEffIdx, listState)
    }

    // Study statistics and the TV play/pause sync follow the player.
    DisposableEffect(exoPlayer, materialPublicId) {
        // Returning the remover makes Compose take the listener off when the player or material
        // changes or the screen leaves, so at most one stats listener is attached per key pair.
        val listener = StatsPlayerListener(exoPlayer, materialPublicId, scope, viewModel, listenedMarkRequested, studyStatsStore)
        exoPlayer.addListener(listener)
        StatsPlayerListenerRemover(exoPlayer, listener)
    }
    DisposableEffect(exoPlayer) {
        // Keyed only on the player, so casting state changes do not re-register it. The listener
        // reads the casting flags through their State objects.
        val listener = CastPlayStateListener(scope, tvCastingConnected, tvRemoteOnlyMode, lastTvIsPlaying, tvCastSession, castStatus)
        exoPlayer.addListener(listener)
        CastPlayStateListenerRemover(exoPlayer, listener)
    }
    // Disposal for the view model and player pair is handed to ListenUnderstandScreen32Dispose,
    // which runs when either key changes or the screen leaves.
    DisposableEffect(viewModel, exoPlayer) { ListenUnderstandScreen32Dispose(viewModel, exoPlayer) }
    // Session teardown is handed to ListenUnderstandScreen22Dispose, which runs when the screen
    // leaves.
    DisposableEffect(tvCastSession) { ListenUnderstandScreen22Dispose(scope, tvCastSession) }
    // While casting, the TV's status is polled (playing flag, position anchor) and setting changes go to the TV.
    LaunchedEffect(tvCastingConnected.value) {
        // Runs while connected and is cancelled when the flag turns false. The duration in ms is
        // taken when the effect starts and is not updated if totalDurationSec changes later.
        if (tvCastingConnected.value) {
            monitorTvPlayback(tvCastSession, lastTvIsPlaying, (totalDurationSec * 1000).toLong(), tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed)
        }
    }
    // Any change to the connection, the TV settings or the display mode resends all three settings
    // together, so the TV never gets only part of a change.
    LaunchedEffect(tvCastingConnected.value, tvRemoteSettings.value, textDisplayMode.value) {
        if (tvCastingConnected.value) {
            val mode = textDisplayMode.value
            // A failure in any of the three sends stops the rest and is reported in castStatus
            // instead of being thrown.
            runCatching {
                tvCastSession.sendPlaybackSpeed(tvRemoteSettings.value.speed)
                tvCastSession.sendPlaybackConfig(tvRemoteSettings.value)
                // Mode 3 turns TV subtitles off and mode 0 hides the translation, matching the
                // landscape text rule.
                tvCastSession.sendSubtitleConfig(enabled = mode != 3, showTranslation = mode != 0, textDisplayMode = mode)
            }.onFailure { castStatus.value = "TV 设置同步失败：${it.message}" }
        }
    }

    // Landscape immersive mode: the activity turns and hides the system bars while it lasts.
    DisposableEffect(isLandscape.value) {
        // Local copies are captured so onDispose undoes exactly what this run did. Leaving
        // landscape disposes the landscape run, which restores the orientation and the bars.
        val a = activity
        val landscape = isLandscape.value
        if (landscape && a != null) {
            a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // Lets the player draw behind the hidden system bars.
            WindowCompat.setDecorFitsSystemWindows(a.window, false)
            WindowInsetsControllerCompat(a.window, a.window.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                // Hidden bars come back briefly after a swipe and then hide again, without ending
                // immersive mode.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Runs when isLandscape changes or the screen leaves, so the activity is not left turned
        // after the page closes.
        onDispose {
            if (landscape && a != null) {
                a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                WindowInsetsControllerCompat(a.window, a.window.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // The landscape coach is shown on entering landscape only while the guide store says it has
    // not been seen.
    LaunchedEffect(isLandscape.value) {
        if (isLandscape.value && FollowReadGuideStore.shouldShowLandscapeCoachMarks(context.applicationContext)) {
            showLandscapeCoach.value = true
        }
    }

    // Study time is reported before navigating back. The top bar's back button and the system back
    // use this same action.
    val leave: () -> Unit = {
        viewModel.reportStudyIfNeeded()
        onBack()
    }
    // Back is handled in priority order: close the portrait coach, then leave landscape, then
    // cancel adjustment, and only then leave the page.
    BackHandler {
        when {
            // Marking the intro as seen is done in a coroutine, so the coach stays until that call
            // finishes.
            showPortraitCoach.value -> scope.launch { markPortraitCoachIntroSeen(context, showPortraitCoach) }
            isLandscape.value -> isLandscape.value = false
            uiState.isAdjustmentMode -> viewModel.cancelAdjustment()
            else -> leave()
        }
    }

    // Rebuilt on every recomposition with the current settings and lists. It is shared by the
    // portrait and landscape play buttons and, when the remote is active, controls the TV.
    val playbackToggle = ListenUnderstandPlaybackToggle(
        tvRemoteActive = tvCastingConnected.value && tvRemoteOnlyMode.value,
        scope = scope,
        exoPlayer = exoPlayer,
        viewModel = viewModel,
        settings = settings,
        effectiveSegments = effectiveSegments,
        segments = segments,
        tvCastSession = tvCastSession,
        lastTvIsPlaying = lastTvIsPlaying,
        tvRemoteReachable = tvRemoteReachable,
        castStatus = castStatus,
        uiState = uiStateHolder,
        controlsInteractionKey = controlsInteractionKey,
    )
    // Passes the negation of the current flag, so a tap flips the current sentence's proficient
    // state. Nothing happens when no segment is current.
    val toggleCurrentProficient: () -> Unit = {
        currentSegment?.let { viewModel.toggleProficient(it.id, !it.isNotProficient) }
    }

    // Later children draw above earlier ones: the page column, then the landscape layer, panels,
    // dialogs, the cast overlay and finally the portrait coach.
    Box(modifier = Modifier.fillMaxSize().background(AppVisualTokens.pageBackground)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The top bar and the title exist only in portrait.
            if (!isLandscape.value) {
                Column(modifier = Modifier.fillMaxWidth().background(AppVisualTokens.topAppBarVerticalGradientBrush)) {
                    // TopAppBarContent returns a composable lambda, which the trailing () invokes
                    // in place. It receives every cast state object so its cast entry can connect
                    // the TV directly.
                    TopAppBarContent(
                        onBack = leave,
                        onPracticeClick = onPracticeClick,
                        onEnterCoreAnalysis = onEnterCoreAnalysis,
                        uiState = uiStateHolder,
                        showTagSheet = showTagSheet,
                        tagSheetSelectedNames = tagSheetSelectedNames,
                        tagSheetInput = tagSheetInput,
                        tagSheetError = tagSheetError,
                        scope = scope,
                        castConnectOrchestrator = castConnectOrchestrator,
                        tvCastSession = tvCastSession,
                        tvCastDebugTag = "FollowReadCast",
                        exoPlayer = exoPlayer,
                        context = context,
                        castStatus = castStatus,
                        tvCastSecretInput = tvCastSecretInput,
                        textDisplayMode = textDisplayMode,
                        materialPublicId = materialPublicId,
                        settings = settings,
                        coreAnalysis = coreAnalysis,
                        totalDurationSec = totalDurationSec,
                        tvRemoteSettings = tvRemoteSettings,
                        tvCastingConnected = tvCastingConnected,
                        tvRemoteReachable = tvRemoteReachable,
                        lastTvIsPlaying = lastTvIsPlaying,
                        lastTvSeekMs = lastTvSeekMs,
                        tvRemotePositionAnchorMs = tvRemotePositionAnchorMs,
                        tvRemotePositionAnchorAtElapsed = tvRemotePositionAnchorAtElapsed,
                        tvRemoteOnlyMode = tvRemoteOnlyMode,
                        castSegmentIndex = castSegmentIndex,
                        showTvCastDialog = showTvCastDialog,
                    )()
                    // The title line appears once the material has loaded.
                    uiState.material?.title?.let {
                        Text(it, color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                    }
                }
            }
            // The player's playback logic lives in PlayerArea, which stays in place in both orientations.
            PlayerArea(
                exoPlayer = exoPlayer,
                uiState = uiState,
                viewModel = viewModel,
                playbackSpeed = settings.speed.toFloatOrNull() ?: 1.0f,
                loopMode = loopMode,
                onPositionSec = PlaybackPositionListener(pendingJumpFloorSec, currentPositionSec),
                onLandscapeClick = LandscapeToggle(isLandscape),
                onLandscapeButtonRect = CoachTrailRectListener(portraitCoachRects),
                isLandscape = isLandscape.value,
                showLandscapeButton = !isLandscape.value,
                onAdjustmentPlayOnceFinished = { viewModel.onAdjustmentModePlayOnceFinished() },
                onSettingsClick = if (isLandscape.value) null else ShowPlaybackSettingsOpener(showPlaybackSettings),
                onSettingsButtonRect = CoachLeadRectListener(portraitCoachRects),
                remoteOnlyBlackScreen = tvCastingConnected.value && tvRemoteOnlyMode.value,
            )
            // PortraitBody is left out in landscape, but PlayerArea above it stays composed, so
            // playback logic continues across the switch.
            if (!isLandscape.value) {
                PortraitBody(
                    uiStateHolder = uiStateHolder,
                    viewModel = viewModel,
                    exoPlayer = exoPlayer,
                    isPaidMember = isPaidMember,
                    segments = segments,
                    effectiveSegments = effectiveSegments,
                    currentEffIdx = currentEffIdx,
                    currentSegment = currentSegment,
                    totalDurationSec = totalDurationSec,
                    positionSec = positionSec,
                    waveformPeaks = waveformPeaks.value,
                    textDisplayMode = textDisplayMode,
                    coreAnalysis = coreAnalysis,
                    currentPositionSec = currentPositionSec,
                    pendingJumpFloorSec = pendingJumpFloorSec,
                    sliderValue = sliderValue,
                    isSliderDragging = isSliderDragging,
                    controlsInteractionKey = controlsInteractionKey,
                    learningPathExpanded = learningPathExpanded,
                    portraitCoachRects = portraitCoachRects,
                    listState = listState,
                    prevEnabled = prevEnabled,
                    nextEnabled = nextEnabled,
                    playbackToggle = playbackToggle,
                    lastTvIsPlaying = lastTvIsPlaying.value,
                    tvRemoteActive = tvCastingConnected.value && tvRemoteOnlyMode.value,
                    onToggleProficient = toggleCurrentProficient,
                    onEditText = { seg ->
                        segmentToEdit.value = seg
                        segmentEditText.value = seg.text
                        showSegmentEditSheet.value = true
                    },
                    onEnterCoreAnalysis = onEnterCoreAnalysis,
                    onOpenFollowAlong = onOpenFollowAlong,
                    onOpenDubbing = onOpenDubbing,
                    onOpenSentencePractice = onOpenSentencePractice,
                    onOpenPhrasePractice = onOpenPhrasePractice,
                    onLockedAdjustment = { toastCenter(context, "断句微调为会员功能，开通会员后可用") },
                    onOpenSegmentAdjustment = onOpenSegmentAdjustment,
                )
            }
        }

        // Laid over the page column, which still holds PlayerArea, so landscape adds a view on the
        // player instead of replacing the playback logic.
        if (isLandscape.value) {
            LandscapeLayer(
                uiState = uiState,
                viewModel = viewModel,
                exoPlayer = exoPlayer,
                settings = settings,
                currentSegment = currentSegment,
                coreAnalysis = coreAnalysis.value,
                textDisplayMode = textDisplayMode,
                positionSec = positionSec,
                totalDurationSec = totalDurationSec,
                sliderValue = sliderValue,
                isSliderDragging = isSliderDragging,
                effectiveSegments = effectiveSegments,
                segments = segments,
                uiStateHolder = uiStateHolder,
                currentPositionSec = currentPositionSec,
                pendingJumpFloorSec = pendingJumpFloorSec,
                controlsInteractionKey = controlsInteractionKey,
                playbackToggle = playbackToggle,
                lastTvIsPlaying = lastTvIsPlaying.value,
                tvRemoteActive = tvCastingConnected.value && tvRemoteOnlyMode.value,
                coachRects = landscapeCoachRects,
                showLandscapeSpeedPanel = showLandscapeSpeedPanel,
                showLandscapeVolumePanel = showLandscapeVolumePanel,
                landscapeVolume = landscapeVolume,
                onExitLandscape = LandscapeToggle(isLandscape),
                onOpenTvCast = { showTvCastDialog.value = true },
            )
            // onPrev clamps the step at 0. onNext only increments; the overlay is given the step
            // keys to work with.
            if (showLandscapeCoach.value) {
                FollowReadCoachOverlay(
                    stepKeys = FollowReadCoachStepKey.entries,
                    stepIndex = landscapeCoachStep.value,
                    layoutRects = landscapeCoachRects.value,
                    onPrev = { landscapeCoachStep.value = (landscapeCoachStep.value - 1).coerceAtLeast(0) },
                    onNext = { landscapeCoachStep.value++ },
                    onFinish = {
                        showLandscapeCoach.value = false
                        scope.launch { FollowReadGuideStore.markLandscapeCoachMarksSeen(context.applicationContext) }
                    },
                )
            }
        }

        // Only in portrait. The flag is not cleared when the screen turns, so an open panel shows
        // again on return to portrait.
        if (showPlaybackSettings.value && !isLandscape.value) {
            PlaybackSettingsPanel(
                settings = settings,
                viewModel = viewModel,
                segments = segments,
                hasNotProficient = hasNotProficient,
                totalDurationSec = totalDurationSec,
                exoPlayer = exoPlayer,
                controlsInteractionKey = controlsInteractionKey,
                onDismiss = { showPlaybackSettings.value = false },
            )
        }

        // The sheet writes its selection and input into the states held here, so they remain when
        // it closes and opens again.
        if (showTagSheet.value) {
            TagSheet(
                uiState = uiState,
                viewModel = viewModel,
                showTagSheet = showTagSheet,
                tagSheetSelectedNames = tagSheetSelectedNames,
                tagSheetInput = tagSheetInput,
                tagSheetError = tagSheetError,
            )
        }

        // Read into a local val so the dialog's lambdas get a non-null segment. Both the flag and
        // a segment are needed to show it.
        val editing = segmentToEdit.value
        if (showSegmentEditSheet.value && editing != null) {
            // Saving passes the edited segment and the current text to SegmentEditSave. Dismissing
            // and cancelling both use SegmentEditDismiss.
            AlertDialog(
                onDismissRequest = SegmentEditDismiss(showSegmentEditSheet),
                title = { Text("编辑句子") },
                text = {
                    OutlinedTextField(value = segmentEditText.value, onValueChange = SegmentEditTextChange(segmentEditText))
                },
                confirmButton = {
                    TextButton(onClick = SegmentEditSave(viewModel, editing, segmentEditText, showSegmentEditSheet)) { Text("保存") }
                },
                dismissButton = { TextButton(onClick = SegmentEditDismiss(showSegmentEditSheet)) { Text("取消") } },
            )
        }

        // The chosen device goes to ConnectTvAction together with the whole cast state, the same
        // state the top bar's cast entry uses.
        if (showTvCastDialog.value) {
            FollowReadTvCastDialog(scope, context, castConnectOrchestrator, tvCastSession, castStatus, tvCastSecretInput, showTvCastDialog) { device ->
                ConnectTvAction(
                    scope, device, "FollowReadCast", exoPlayer, context, tvCastSession, uiStateHolder, castStatus, tvCastSecretInput,
                    textDisplayMode, materialPublicId, settings, coreAnalysis, totalDurationSec, tvRemoteSettings, tvCastingConnected,
                    tvRemoteReachable, lastTvIsPlaying, lastTvSeekMs, tvRemotePositionAnchorMs, tvRemotePositionAnchorAtElapsed,
                    tvRemoteOnlyMode, castSegmentIndex, showTvCastDialog,
                )
            }
        }
        // The TV plays the material; the phone is its remote. The shown position runs on from the last anchor.
        val tvEffectiveSegments = if (tvRemoteSettings.value.loopMode == "favorite") segments.filter { it.isNotProficient } else segments
        // Elapsed time since the anchor is scaled by the TV speed, and only while the TV reports
        // playing. An anchor of 10000 ms, 4000 ms elapsed and speed "1.5" give 6000 ms; a speed
        // that does not parse counts as 1.
        val tvPlayedMs = if (lastTvIsPlaying.value == true) {
            ((SystemClock.elapsedRealtime() - tvRemotePositionAnchorAtElapsed.value).coerceAtLeast(0L) * (tvRemoteSettings.value.speed.toFloatOrNull() ?: 1f)).toLong()
        } else 0L
        // For the numbers above this shows 16.0 s. It is recomputed only when the screen
        // recomposes.
        val tvRemoteDisplayPosSec = ((tvRemotePositionAnchorMs.value ?: 0L) + tvPlayedMs) / 1000.0
        // Sets the position and the clock reading together, so the extrapolation restarts from the
        // new position.
        val anchorTvPosition: (Long) -> Unit = { ms ->
            tvRemotePositionAnchorMs.value = ms
            tvRemotePositionAnchorAtElapsed.value = SystemClock.elapsedRealtime()
        }
        // Always composed and shown only while connected in remote-only mode. A seek is anchored
        // locally first and then sent in a coroutine; a failure is only reported in castStatus and
        // the anchor is not rolled back.
        FollowReadCastRemoteOverlay(
            visible = tvCastingConnected.value && tvRemoteOnlyMode.value,
            segments = segments,
            castSegmentIndex = castSegmentIndex.value,
            onCastSegmentIndex = { i ->
                castSegmentIndex.value = i
                segments.getOrNull(i)?.let { anchorTvPosition((it.startSec * 1000).toLong()) }
            },
            lastTvIsPlaying = lastTvIsPlaying.value,
            onLastTvIsPlaying = TvLastPlayingSetter(lastTvIsPlaying),
            scope = scope,
            tvCastSession = tvCastSession,
            onCastStatus = CastStatusSetter(castStatus),
            textDisplayMode = textDisplayMode.value,
            onCycleTextDisplayMode = TvTextDisplayModeToggle(textDisplayMode),
            showTvPlaybackSettings = showTvRemotePlaybackSettings.value,
            onToggleTvPlaybackSettings = TvPlaybackSettingsToggle(showTvRemotePlaybackSettings),
            onDismissTvPlaybackSettings = TvPlaybackSettingsDismiss(showTvRemotePlaybackSettings),
            tvRemoteSettings = tvRemoteSettings.value,
            onTvRemoteSettingsChange = TvRemoteSettingsSetter(tvRemoteSettings),
            totalDurationSec = totalDurationSec,
            tvRemoteDisplayPosSec = tvRemoteDisplayPosSec,
            showTextDisplayModeButton = true,
            effectiveSegments = tvEffectiveSegments,
            onSnapshotTvPosition = { anchorTvPosition((tvRemoteDisplayPosSec * 1000).toLong()) },
            onSeekTv = { ms ->
                anchorTvPosition(ms)
                lastTvSeekMs.value = ms
                castSegmentIndex.value = seekToSegmentIndex(segments, tvEffectiveSegments, ms / 1000.0)
                scope.launch { runCatching { tvCastSession.seek(ms) }.onFailure { castStatus.value = "TV 跳转失败：${it.message}" } }
            },
            onToggleFavorite = ToggleProficientOnClick(scope, segments, viewModel, tvCastSession, tvEffectiveSegments, tvRemoteDisplayPosSec, castSegmentIndex),
            showFavoriteButton = true,
            onStopCast = StopTvCastAction(
                scope, tvCastSession, tvCastingConnected, tvRemoteReachable, tvRemoteOnlyMode, showTvRemotePlaybackSettings,
                castSegmentIndex, castStatus, showTvCastDialog,
            ),
        )

        // Only in portrait. Finishing marks the intro as seen in a coroutine, like the back
        // handler does.
        if (showPortraitCoach.value && !isLandscape.value) {
            FollowReadPortraitCoachOverlay(
                stepKeys = FollowReadPortraitCoachStepKey.entries,
                stepIndex = portraitCoachStep.value,
                layoutRects = portraitCoachRects.value,
                onPrev = { portraitCoachStep.value = (portraitCoachStep.value - 1).coerceAtLeast(0) },
                onNext = { portraitCoachStep.value++ },
                onFinish = { scope.launch { markPortraitCoachIntroSeen(context, showPortraitCoach) } },
            )
        }
    }
}

/**
 * The portrait column below the player: learning path, status, the star or adjustment row,
 * waveform, sentence list, progress slider and transport row. Every control writes into the states
 * owned by FollowReadScreen.
 */
@Composable
private fun PortraitBody(
    uiStateHolder: State<FollowReadUiState>,
    viewModel: FollowReadViewModel,
    exoPlayer: ExoPlayer,
    isPaidMember: () -> Boolean,
    segments: List<Segment>,
    effectiveSegments: List<Segment>,
    currentEffIdx: Int,
    currentSegment: Segment?,
    totalDurationSec: Double,
    positionSec: Double,
    waveformPeaks: FloatArray?,
    textDisplayMode: MutableState<Int>,
    coreAnalysis: MutableState<CoreAnalysisResponse?>,
    currentPositionSec: MutableState<Double>,
    pendingJumpFloorSec: MutableState<Double?>,
    sliderValue: MutableState<Float>,
    isSliderDragging: MutableState<Boolean>,
    controlsInteractionKey: MutableState<Int>,
    learningPathExpanded: MutableState<Boolean>,
    portraitCoachRects: MutableState<FollowReadPortraitCoachLayoutRects>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    prevEnabled: Boolean,
    nextEnabled: Boolean,
    playbackToggle: () -> Unit,
    lastTvIsPlaying: Boolean?,
    tvRemoteActive: Boolean,
    onToggleProficient: () -> Unit,
    onEditText: (Segment) -> Unit,
    onEnterCoreAnalysis: () -> Unit,
    onOpenFollowAlong: () -> Unit,
    onOpenDubbing: () -> Unit,
    onOpenSentencePractice: () -> Unit,
    onOpenPhrasePractice: () -> Unit,
    onLockedAdjustment: () -> Unit,
    onOpenSegmentAdjustment: () -> Unit,
) {
    // Read from the holder here, while the holder itself is passed on to children that must read
    // the latest state inside callbacks.
    val uiState = uiStateHolder.value
    val settings = uiState.playbackSettings
    Column(modifier = Modifier.fillMaxSize()) {
        // 学习路径：理解 → 跟读 → 配音 → 作业
        LearningPath(
            expanded = learningPathExpanded,
            uiState = uiState,
            modifier = Modifier.onGloballyPositioned(CoachBoundsListener(portraitCoachRects)),
            onEnterCoreAnalysis = onEnterCoreAnalysis,
            onOpenFollowAlong = onOpenFollowAlong,
            onOpenDubbing = onOpenDubbing,
            onOpenSentencePractice = onOpenSentencePractice,
            onOpenPhrasePractice = onOpenPhrasePractice,
        )
        // Shown above the content rather than instead of it, so the list stays usable while
        // loading.
        if (uiState.isLoading) {
            Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }
        // The error is shown inline, and the rest of the body is still composed.
        uiState.error?.let {
            Text(it, color = AppVisualTokens.danger, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }

        // Adjustment mode replaces the star and entry buttons with the adjustment controls.
        if (uiState.isAdjustmentMode) {
            AdjustmentBar(uiStateHolder, viewModel, positionSec, totalDurationSec, currentSegment, onEditText)
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tracks the current effective segment, so the star is empty whenever no segment
                // is current.
                FavoriteStarButton(
                    isFavorite = currentSegment?.isNotProficient == true,
                    onToggleFavorite = onToggleProficient,
                    showLabel = true,
                )
                Spacer(Modifier.weight(1f))
                // The 切分微调 page (the route checks membership).
                TextButton(onClick = onOpenSegmentAdjustment) { Text("断句调整") }
                // Membership is checked at tap time through the isPaidMember lambda. Non-members
                // get the toast instead of entering adjustment mode.
                TextButton(
                    onClick = { if (isPaidMember()) viewModel.enterAdjustmentMode() else onLockedAdjustment() },
                    modifier = Modifier.onGloballyPositioned(CoachPromptBoundsListener(portraitCoachRects)),
                ) { Text("断句微调") }
            }
        }

        // currentIndex is the view model's raw index. currentDisplayIndex maps the current
        // effective segment back into segments and falls back to the raw index when none is
        // current. Boundary drags are passed on only in adjustment mode.
        WaveformView(
            modifier = Modifier.fillMaxWidth().height(72.dp),
            segments = segments,
            currentIndex = uiState.currentSegmentIndex,
            currentDisplayIndex = currentSegment?.let { seg -> segments.indexOfFirst { it.id == seg.id } } ?: uiState.currentSegmentIndex,
            totalDurationSec = totalDurationSec,
            currentPositionSec = positionSec,
            isPlaying = uiState.isPlaying,
            segmentPlayRequestKey = uiState.segmentPlayRequestKey,
            loopMode = settings.loopMode,
            showABLabels = uiState.isAdjustmentMode,
            waveformPeaks = waveformPeaks,
            onSegmentClick = { idx -> segments.getOrNull(idx)?.let { SegmentSeekAction(segments, exoPlayer, it, totalDurationSec, viewModel)() } },
            onBoundaryDragEnd = if (uiState.isAdjustmentMode) { idx, edge, sec -> viewModel.updateSegmentBoundary(idx, edge, sec) } else null,
        )

        // A remembered mutable float holds the running drag distance across the gesture callbacks
        // without causing recomposition on each move.
        val totalDrag = remember { Ref.FloatRef() }
        // 48dp in pixels for this screen: 144 px at a density of 3.
        val thresholdPx = with(LocalDensity.current) { 48.dp.toPx() }
        // The pointerInput keys restart the gesture detector when the list, the settings or the
        // enable flags change, so the swipe handler never acts on outdated values.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned(CoachRectsBoundsUpdater(portraitCoachRects))
                .pointerInput(effectiveSegments, settings, prevEnabled, nextEnabled) {
                    // Start resets the total and each move adds to it. The end handler gets the
                    // total and the threshold to decide on previous, next or no move.
                    detectHorizontalDragGestures(
                        onDragStart = ResetDragLambda(totalDrag),
                        onDragEnd = SwipeSegmentLambda(settings, totalDrag, thresholdPx, nextEnabled, segments, effectiveSegments, exoPlayer, totalDurationSec, viewModel, prevEnabled, uiStateHolder),
                        onHorizontalDrag = DragAccumulateLambda(totalDrag),
                    )
                },
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = ListenUnderstandLazyContent(
                effectiveSegments, uiStateHolder, currentEffIdx, uiState.isAdjustmentMode, coreAnalysis,
                textDisplayMode, segments, exoPlayer, totalDurationSec, viewModel,
            ),
        )

        // 进度条
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Elapsed time on the left and total duration on the right, both formatted by
            // formatTime.
            Text(formatTime(positionSec), style = MaterialTheme.typography.labelSmall, color = AppVisualTokens.caption)
            // Drags change only the shared slider value. The finish callback turns the fraction
            // into a seek and a segment choice.
            Slider(
                value = sliderValue.value,
                onValueChange = ListenUnderstandSliderChange(sliderValue, isSliderDragging),
                onValueChangeFinished = ListenUnderstandSliderFinished(totalDurationSec, exoPlayer, effectiveSegments, segments, viewModel, sliderValue, isSliderDragging),
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            Text(formatTime(totalDurationSec), style = MaterialTheme.typography.labelSmall, color = AppVisualTokens.caption)
        }

        // 底部控制栏
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp).drawBehind(ListenUnderstandDrawLine),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order of the transport row is display mode, previous, play and pause, next and
            // loop mode; each control reports its bounds for the portrait coach.
            ListenUnderstandDisplayModeButton(textDisplayMode, portraitCoachRects)
            ListenUnderstandPrevButton(prevEnabled, portraitCoachRects, effectiveSegments, segments, exoPlayer, totalDurationSec, viewModel, uiStateHolder, currentPositionSec, pendingJumpFloorSec)
            // The play button's window bounds are recorded for the coach on every layout pass.
            Surface(
                modifier = Modifier
                    .size(56.dp)
                    .onGloballyPositioned { portraitCoachRects.value = portraitCoachRects.value.copy(playPause = it.boundsInWindow()) }
                    .clickable(onClick = playbackToggle),
                shape = CircleShape,
                color = AppVisualTokens.primary,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The icon follows the TV's playing flag when the remote is active, and the
                    // local state otherwise.
                    ListenUnderstandPlayPauseIcon(tvRemoteActive, lastTvIsPlaying, uiStateHolder)
                }
            }
            // NextSegmentButton and LoopModeButton return composable lambdas, which the trailing
            // () invokes in place.
            NextSegmentButton(nextEnabled, portraitCoachRects, effectiveSegments, segments, exoPlayer, totalDurationSec, viewModel, uiStateHolder, currentPositionSec, pendingJumpFloorSec)()
            LoopModeButton(segments, settings, viewModel, totalDurationSec, exoPlayer, portraitCoachRects)()
        }
    }
}

@Composable
private fun LearningPath(
    expanded: MutableState<Boolean>,
    uiState: FollowReadUiState,
    modifier: Modifier,
    onEnterCoreAnalysis: () -> Unit,
    onOpenFollowAlong: () -> Unit,
    onOpenDubbing: () -> Unit,
    onOpenSentencePractice: () -> Unit,
    onOpenPhrasePractice: () -> Unit,
) {
    // All expand and collapse actions write the shared state through this setter, so the choice
    // survives while the screen stays composed.
    val setExpanded = LearningPathExpandedSetter(expanded)
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(AppVisualTokens.cardRadius),
        color = AppVisualTokens.cardBackground,
        shadowElevation = AppVisualTokens.cardShadowElevation,
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("学习路径", style = MaterialTheme.typography.titleSmall, color = AppVisualTokens.heading)
                Spacer(Modifier.weight(1f))
                // The action is chosen from the current state, so one button toggles between
                // expanded and collapsed.
                TextButton(onClick = if (expanded.value) CollapseLearningPath(setExpanded) else ExpandLearningPath(setExpanded)) {
                    Text(if (expanded.value) "收起" else "展开")
                }
            }
            if (expanded.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The first step is always drawn as not done; only follow-along and dubbing
                    // show completion from the UI state.
                    LearningStep("理解", false, onEnterCoreAnalysis)
                    LearningStep("跟读", uiState.followReadDone, onOpenFollowAlong)
                    // Dubbing uses its own column with an icon, so completion appears only as the
                    // "✓" suffix, not as the success colour.
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onOpenDubbing).padding(4.dp)) {
                        dubbingEntryIcon()
                        Text(if (uiState.dubbingDone) "配音 ✓" else "配音", style = MaterialTheme.typography.labelMedium)
                    }
                    LearningStep("句型作业", false, onOpenSentencePractice)
                    LearningStep("短语作业", false, onOpenPhrasePractice)
                }
            }
        }
    }
}

@Composable
private fun LearningStep(label: String, done: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        // A done step gets a "✓" suffix and the success colour; other steps use the primary
        // colour.
        Text(if (done) "$label ✓" else label, color = if (done) AppVisualTokens.success else AppVisualTokens.primary)
    }
}

/** In-page sentence adjustment (members): boundaries ±0.1 s, merge, split, delete, text, undo, save. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AdjustmentBar(
    uiStateHolder: State<FollowReadUiState>,
    viewModel: FollowReadViewModel,
    positionSec: Double,
    totalDurationSec: Double,
    currentSegment: Segment?,
    onEditText: (Segment) -> Unit,
) {
    // Controls that act on the current segment are disabled when the index is outside the segments
    // list.
    val uiState = uiStateHolder.value
    val hasSegment = uiState.currentSegmentIndex in uiState.segments.indices
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        currentSegment?.let {
            // Boundaries are shown with one decimal, for example 12.04 becomes "12.0s".
            Text("A ${"%.1f".format(it.startSec)}s  B ${"%.1f".format(it.endSec)}s", style = MaterialTheme.typography.labelMedium, color = AppVisualTokens.body)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The four chips move A left, A right, B left and B right through separate view model
            // calls.
            MicroAdjustChip("A", arrowLeft = true, enabled = hasSegment) { viewModel.adjustALeft() }
            MicroAdjustChip("A", arrowLeft = false, enabled = hasSegment) { viewModel.adjustARight() }
            MicroAdjustChip("B", arrowLeft = true, enabled = hasSegment) { viewModel.adjustBLeft() }
            MicroAdjustChip("B", arrowLeft = false, enabled = hasSegment) { viewModel.adjustBRight() }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            TextButton(onClick = { viewModel.playCurrentSegmentOnceInAdjustmentMode() }, enabled = hasSegment) { Text("试听") }
            TextButton(onClick = { viewModel.mergeWithPrevious() }, enabled = hasSegment) { Text("合并上句") }
            TextButton(onClick = { viewModel.mergeWithNext() }, enabled = hasSegment) { Text("合并下句") }
            // Splitting is not gated on a current segment; it uses the playback position and the
            // total duration.
            TextButton(onClick = { viewModel.splitAt(positionSec, totalDurationSec) }) { Text("在此拆分") }
            TextButton(onClick = { viewModel.deleteCurrentSegment() }, enabled = hasSegment) { Text("删除") }
            TextButton(onClick = { currentSegment?.let(onEditText) }, enabled = currentSegment != null) { Text("改文字") }
            // Undo is enabled only while the view model says there is an edit to undo.
            TextButton(onClick = { viewModel.undoLastEdit() }, enabled = uiState.canUndoEdit) { Text("撤销") }
            // Saving calls saveAdjustmentInPlace and leaves the bar in place. "完成" calls
            // exitAdjustmentMode and "取消" calls cancelAdjustment, the same call the back handler
            // uses.
            TextButton(onClick = { viewModel.saveAdjustmentInPlace() }) { Text("保存") }
            TextButton(onClick = { viewModel.exitAdjustmentMode() }) { Text("完成") }
            TextButton(onClick = { viewModel.cancelAdjustment() }) { Text("取消") }
        }
    }
}

/** 播放设置：循环模式、间隔、次数、倍速 */
@Composable
private fun PlaybackSettingsPanel(
    settings: PlaybackSettings,
    viewModel: FollowReadViewModel,
    segments: List<Segment>,
    hasNotProficient: Boolean,
    totalDurationSec: Double,
    exoPlayer: ExoPlayer,
    controlsInteractionKey: MutableState<Int>,
    onDismiss: () -> Unit,
) {
    // A tap on the dim backdrop dismisses the panel, and the sheet sits at the bottom edge.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(enabled = false) {},
            shape = RoundedCornerShape(topStart = AppVisualTokens.topSheetRadius, topEnd = AppVisualTokens.topSheetRadius),
            color = AppVisualTokens.cardBackground,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("播放设置", style = MaterialTheme.typography.titleMedium)
                // Favourite looping is offered only while some sentence is not proficient. If the
                // mode is already favourite and none are left, no loop chip is selected.
                val loopOptions = buildList {
                    add("article" to "全文")
                    add("sentence" to "单句")
                    if (hasNotProficient) add("favorite" to "待练句")
                }
                // Each pair is a stored value and a label. The selected chip is the one whose
                // value equals the current setting string.
                PlaybackRow("循环", loopOptions, settings.loopMode) { SetLoopModeAction(viewModel, it, segments, totalDurationSec, exoPlayer, controlsInteractionKey)() }
                PlaybackRow("间隔", listOf("0" to "0秒", "1" to "1秒", "2" to "2秒", "3" to "3秒", "5" to "5秒"), settings.loopInterval) { SetLoopIntervalAction(viewModel, it, controlsInteractionKey)() }
                PlaybackRow("次数", listOf("1" to "1次", "3" to "3次", "5" to "5次", "10" to "10次", "loop" to "无限"), settings.repeatCount) { RepeatCountClick(viewModel, it, controlsInteractionKey)() }
                // The speed is stored as a string. The player area parses it with toFloatOrNull
                // and falls back to 1.0 when that fails.
                PlaybackRow("倍速", listOf("0.5" to "0.5×", "0.75" to "0.75×", "1" to "1×", "1.25" to "1.25×", "1.5" to "1.5×", "2" to "2×"), settings.speed) { viewModel.setSpeed(it); controlsInteractionKey.value++ }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("完成") }
            }
        }
    }
}

@Composable
private fun PlaybackRow(title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(40.dp))
        // Widened to List<Any?> so the helper objects below can work on any item type.
        val items: List<Any?> = options
        val rowItem = PlaybackRowItem(items, selected, onSelect)
        // Keys are the pair's stored value; the index is used only if that is null. The keys stay
        // unique because each options list has distinct values.
        val rowKey = PlaybackRowKey({ (it as Pair<*, *>).first }, items)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                count = items.size,
                key = { rowKey(it) ?: it },
                contentType = PlaybackRowContentType({ "option" }, items),
            ) { index -> rowItem(this, index) }
        }
    }
}

/** 标签：每条记录最多 3 个 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagSheet(
    uiState: FollowReadUiState,
    viewModel: FollowReadViewModel,
    showTagSheet: MutableState<Boolean>,
    tagSheetSelectedNames: MutableState<List<String>>,
    tagSheetInput: MutableState<String>,
    tagSheetError: MutableState<String?>,
) {
    AlertDialog(
        onDismissRequest = { showTagSheet.value = false },
        title = { Text("编辑标签") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Existing tags are combined with selected names that are not yet tags,
                    // without duplicates, so newly added names also appear as chips.
                    val known = (uiState.tags.map { it.name } + tagSheetSelectedNames.value).distinct()
                    known.forEach { name ->
                        val selected = name in tagSheetSelectedNames.value
                        // A name with no existing tag gets a Tag built from the name alone.
                        val tag = uiState.tags.firstOrNull { it.name == name } ?: com.norvotia.followread.api.models.Tag(0L, "", name)
                        // TagToggle is given the current selection, the tag and the limit of 3,
                        // and it writes the selection or an error message.
                        FilterChip(
                            selected = selected,
                            onClick = TagToggle(selected, tag, 3, tagSheetSelectedNames, tagSheetError),
                            label = { Text(name) },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = tagSheetInput.value,
                        onValueChange = { tagSheetInput.value = it },
                        singleLine = true,
                        label = { Text("新标签") },
                        modifier = Modifier.weight(1f),
                    )
                    // The input is trimmed, and blank or already selected names are ignored. The
                    // field is cleared in every case.
                    TextButton(onClick = {
                        val name = tagSheetInput.value.trim()
                        if (name.isNotEmpty() && name !in tagSheetSelectedNames.value) {
                            // Passing false as the selected flag makes TagToggle treat the name as
                            // an addition, so the limit of 3 applies to typed tags too.
                            TagToggle(false, com.norvotia.followread.api.models.Tag(0L, "", name), 3, tagSheetSelectedNames, tagSheetError)()
                        }
                        tagSheetInput.value = ""
                    }) { Text("添加") }
                }
                // An error set by TagToggle stays visible until a later toggle changes it.
                tagSheetError.value?.let { Text(it, color = AppVisualTokens.danger) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                uiState.material?.let { viewModel.updateTags(it.id, tagSheetSelectedNames.value) }
                showTagSheet.value = false
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { showTagSheet.value = false }) { Text("取消") } },
    )
}

/** 横屏沉浸：全屏画面、当前句文字、进度、播放控制、倍速与音量面板。 */
@Composable
private fun LandscapeLayer(
    uiState: FollowReadUiState,
    viewModel: FollowReadViewModel,
    exoPlayer: ExoPlayer,
    settings: PlaybackSettings,
    currentSegment: Segment?,
    coreAnalysis: CoreAnalysisResponse?,
    textDisplayMode: MutableState<Int>,
    positionSec: Double,
    totalDurationSec: Double,
    sliderValue: MutableState<Float>,
    isSliderDragging: MutableState<Boolean>,
    effectiveSegments: List<Segment>,
    segments: List<Segment>,
    uiStateHolder: State<FollowReadUiState>,
    currentPositionSec: MutableState<Double>,
    pendingJumpFloorSec: MutableState<Double?>,
    controlsInteractionKey: MutableState<Int>,
    playbackToggle: () -> Unit,
    lastTvIsPlaying: Boolean?,
    tvRemoteActive: Boolean,
    coachRects: MutableState<FollowReadCoachLayoutRects>,
    showLandscapeSpeedPanel: MutableState<Boolean>,
    showLandscapeVolumePanel: MutableState<Boolean>,
    landscapeVolume: MutableState<Float>,
    onExitLandscape: () -> Unit,
    onOpenTvCast: () -> Unit,
) {
    // A black full-screen box with its own player view, drawn over the portrait column while
    // landscape lasts.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Another view bound to the same player through PlayerAreaViewFactory.
        AndroidView(factory = PlayerAreaViewFactory(exoPlayer), modifier = Modifier.fillMaxSize())
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Leaving landscape clears the flag, and the orientation effect's dispose restores the
            // activity.
            IconButton(
                onClick = onExitLandscape,
                modifier = Modifier.onGloballyPositioned { coachRects.value = coachRects.value.copy(back = it.boundsInWindow()) },
            ) { Icon(Icons.Default.ArrowBack, contentDescription = "返回竖屏", tint = Color.White) }
            // An empty title is shown until the material loads.
            Text(uiState.material?.title.orEmpty(), color = Color.White, modifier = Modifier.weight(1f))
            // Opens the same TV cast dialog as portrait, through the shared flag.
            IconButton(
                onClick = onOpenTvCast,
                modifier = Modifier.onGloballyPositioned { coachRects.value = coachRects.value.copy(tv = it.boundsInWindow()) },
            ) { Icon(Icons.Default.Cast, contentDescription = "投到电视", tint = Color.White) }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
            val mode = textDisplayMode.value
            // Uses the core analysis sentence whose non-null segmentId equals the current
            // segment's id, and null when there is none.
            val translation = coreAnalysis?.sentences?.firstOrNull { it.segmentId != null && it.segmentId == currentSegment?.id }?.translationZh
            // Modes 0 and 2 show the sentence text and modes 1 and 2 the translation, so mode 3
            // shows neither.
            if (currentSegment != null && (mode == 0 || mode == 2)) {
                Text(currentSegment.text, color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            if (translation != null && (mode == 1 || mode == 2)) {
                Text(translation, color = Color.White.copy(alpha = 0.85f), modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            Slider(
                value = sliderValue.value,
                onValueChange = ListenUnderstandSliderChange(sliderValue, isSliderDragging),
                onValueChangeFinished = ListenUnderstandSliderFinished(totalDurationSec, exoPlayer, effectiveSegments, segments, viewModel, sliderValue, isSliderDragging),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${formatTime(positionSec)} / ${formatTime(totalDurationSec)}", color = Color.White, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                // The transport group's bounds and the play button's bounds are recorded
                // separately for the landscape coach.
                Row(Modifier.onGloballyPositioned(CoachRectsBoundsThird(coachRects))) {
                    // The backward and forward actions get the same lists, position and
                    // pending-jump state as the portrait buttons.
                    IconButton(onClick = ListenUnderstandSeekBackward(exoPlayer, effectiveSegments, segments, totalDurationSec, viewModel, uiStateHolder, currentPositionSec, pendingJumpFloorSec, controlsInteractionKey)) {
                        Icon(Icons.Default.SkipPrevious, contentDescription = "上一条", tint = Color.White)
                    }
                    IconButton(onClick = playbackToggle, modifier = Modifier.onGloballyPositioned(CoachRectsBoundsFourth(coachRects))) {
                        ListenUnderstandPlayPauseIcon(tvRemoteActive, lastTvIsPlaying, uiStateHolder)
                    }
                    IconButton(onClick = ListenUnderstandSeekForward(exoPlayer, effectiveSegments, segments, totalDurationSec, viewModel, uiStateHolder, currentPositionSec, pendingJumpFloorSec, controlsInteractionKey)) {
                        Icon(Icons.Default.SkipNext, contentDescription = "下一条", tint = Color.White)
                    }
                }
                Spacer(Modifier.weight(1f))
                // Cycles the display mode with % 4, so 3 goes back to 0, and counts as a control
                // interaction.
                IconButton(
                    onClick = { textDisplayMode.value = (textDisplayMode.value + 1) % 4; controlsInteractionKey.value++ },
                    modifier = Modifier.onGloballyPositioned { coachRects.value = coachRects.value.copy(subtitleMode = it.boundsInWindow()) },
                ) { Text("字", color = Color.White) }
                // The speed and volume panels toggle independently and both anchor at the centre
                // end, so both can be open at once.
                IconButton(onClick = { showLandscapeSpeedPanel.value = !showLandscapeSpeedPanel.value }) {
                    Icon(Icons.Default.Speed, contentDescription = "倍速", tint = Color.White)
                }
                IconButton(onClick = { showLandscapeVolumePanel.value = !showLandscapeVolumePanel.value }) {
                    Icon(Icons.Default.VolumeUp, contentDescription = "音量", tint = Color.White)
                }
            }
        }
        if (showLandscapeSpeedPanel.value) {
            Surface(Modifier.align(Alignment.CenterEnd).padding(12.dp), shape = RoundedCornerShape(16.dp), color = Color.Black.copy(alpha = 0.7f)) {
                // SpeedPanelContent returns a composable lambda, which the trailing () invokes in
                // place.
                SpeedPanelContent(settings, viewModel, showLandscapeSpeedPanel, controlsInteractionKey)()
            }
        }
        if (showLandscapeVolumePanel.value) {
            Surface(Modifier.align(Alignment.CenterEnd).padding(12.dp), shape = RoundedCornerShape(16.dp), color = Color.Black.copy(alpha = 0.7f)) {
                // The volume panel writes landscapeVolume and the player's volume through
                // VolumeControls.
                VolumeControls(landscapeVolume, exoPlayer, controlsInteractionKey, showLandscapeVolumePanel)
            }
        }
    }
}

