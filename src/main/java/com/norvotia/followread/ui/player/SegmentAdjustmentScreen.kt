/*
 * Builds the members-only sentence boundary editor over one ExoPlayer. It shows a video or
 * illustration area, a waveform with draggable boundaries, nudge and edit buttons, and the
 * sentence list. Screen state lives in remembered MutableState objects, which are passed whole
 * into small action and callback helpers, so each helper reads and writes current values at call
 * time. A 100 ms polling loop copies the player position into that state, ends previews and keeps
 * the selection in step. Picked or photographed images are copied into app storage and may go
 * through subtitle erasing and a comparison sheet. They are then applied to the sentence recorded
 * when the picker opened.
 */
package com.norvotia.followread.ui.player

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.audio.WaveformPeakResult
import com.norvotia.followread.data.AsrSettingsStore
import com.norvotia.followread.data.SegmentAdjustmentGuideStore
import com.norvotia.followread.data.SegmentIllustrationStore
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.theme.AppVisualTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Gallery button content of the illustration source sheet. */
internal val SegmentAdjustmentScreenLambda15: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Image, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("从相册选择")
}

/** Cancel button content of the illustration source sheet. */
internal val SegmentAdjustmentScreenLambda16: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * 切分微调: the single-sentence editor. Members only: for anyone else [onLockClick] runs (the route
 * shows the lock message and leaves) and the editor is not shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SegmentAdjustmentScreen(
    materialPublicId: String,
    segmentAdjVm: SegmentAdjustmentViewModel,
    segmentPlayer: ExoPlayer,
    isPaidUser: () -> Boolean,
    onLockClick: () -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
) {
    // isPaidUser is read on every recomposition. While it returns false, nothing below is
    // composed, so no state, player listener or polling loop exists.
    if (!isPaidUser()) {
        // Keyed on Unit, so onLockClick fires once while this branch stays composed, not again on
        // each recomposition.
        LaunchedEffect(Unit) { onLockClick() }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // The State object itself, not its value, is handed to helpers so they see the latest ui state
    // whenever they run.
    val uiState = segmentAdjVm.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val illustrationStore = remember { SegmentIllustrationStore(context.applicationContext) }
    val asrSettings = remember { AsrSettingsStore(context.applicationContext) }
    // Until the settings store emits, subtitle erasing counts as on.
    val autoEraseSubtitle = asrSettings.autoEraseSubtitleBeta.collectAsState(initial = true)
    // Until the store emits, the debug overlay counts as off.
    val subtitleEraseDebugOverlay = asrSettings.subtitleEraseDebugOverlay.collectAsState(initial = false)

    // Keyed by segment id. It starts empty, is filled from the store once the material loads, and
    // then holds choices made on this screen.
    val segmentIllustrations = remember { mutableStateOf<Map<Long, Uri>>(emptyMap()) }
    val isWholePlaying = remember { mutableStateOf(false) }
    val isPreviewPlaying = remember { mutableStateOf(false) }
    val previewSegment = remember { mutableStateOf<Segment?>(null) }
    // A pending seek for the waveform. null means none, and it is passed to WaveformView together
    // with a consumed callback built on the same state.
    val sliderSeekedSec = remember { mutableStateOf<Double?>(null) }
    val hasStartedWholePreview = remember { mutableStateOf(false) }
    // 0L until a selection action sets it. segmentPreviewSync reads it on every polling tick.
    val manualSelectionLockUntilMs = remember { mutableStateOf(0L) }
    val currentPositionSec = remember { mutableStateOf(0.0) }
    // Written by the waveform as it scrolls. Split and segmentPreviewSync read it as the time
    // under the centre line.
    val timeAtCenterSec = remember { mutableStateOf(0.0) }
    val waveformPeakResult = remember { mutableStateOf<WaveformPeakResult?>(null) }
    // Updated while a boundary is dragged, then read by the drag-end handler.
    val dragState = remember { mutableStateOf<Triple<Int, BoundaryEdge, Double>?>(null) }
    // null until the track listener reports. The layout tests == true and != true, so null and
    // false both show the illustration branch.
    val hasVideoTrack = remember { mutableStateOf<Boolean?>(null) }
    val segmentToEdit = remember { mutableStateOf<Segment?>(null) }
    val segmentEditTextField = remember { mutableStateOf(TextFieldValue("")) }
    val segmentCoachRects = remember { mutableStateOf(SegmentAdjustmentCoachLayoutRects()) }
    // The coach walks through every entry of the step-key enum, in declaration order.
    val segmentCoachStepKeys = remember { mutableStateOf(SegmentAdjustmentCoachStepKey.entries.toList()) }
    // -1 hides the coach overlay. Any index outside the key list also hides it (see the overlay
    // check further down).
    val segmentCoachStepIndex = remember { mutableStateOf(-1) }
    val showSegmentCoachIntro = remember { mutableStateOf(false) }
    val showIllustrationPickerSheet = remember { mutableStateOf(false) }
    // rememberSaveable keeps the target sentence id and the camera file Uri if the activity is
    // recreated while the camera or picker app is in front. The result callbacks below still find
    // them then.
    val pendingCaptureSegmentId = rememberSaveable { mutableStateOf<Long?>(null) }
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val processingSubtitleErase = remember { mutableStateOf(false) }
    val compareOriginalUri = remember { mutableStateOf<Uri?>(null) }
    val compareCleanedUri = remember { mutableStateOf<Uri?>(null) }
    val showSubtitleCompareSheet = remember { mutableStateOf(false) }

    // Reading uiState.value here makes the whole screen recompose on each new view-model state.
    val state = uiState.value
    val segments = state.segments
    // This editor shows every sentence, so list, waveform and view model share one index space.
    val effectiveSegments = segments
    val material = state.material
    // Fallback order: the decoded waveform's duration, then the material's duration, then 0.0.
    // Before peaks load, a material of 93 gives 93.0, and the decoded value replaces it once it
    // arrives.
    val totalDurationSec = waveformPeakResult.value?.durationSec ?: material?.durationSec?.toDouble() ?: 0.0
    // getOrNull turns an index of -1 or one past the end into null. That disables the edit buttons
    // and the illustration button.
    val currentSegment = segments.getOrNull(state.currentSegmentIndex)

    // Reruns only when the material id changes. The illustration map and the coach flag are read
    // after loadMaterial is called.
    LaunchedEffect(materialPublicId) {
        segmentAdjVm.loadMaterial(materialPublicId)
        segmentIllustrations.value = illustrationStore.getMaterialMap(materialPublicId)
        showSegmentCoachIntro.value = SegmentAdjustmentGuideStore.shouldShowCoachMarks(context)
    }
    // Keyed on the material id, so peaks load once a material is present and again only for a
    // different one.
    LaunchedEffect(material?.id) {
        if (material != null) waveformPeakResult.value = segmentAdjVm.loadWaveformPeaks(materialPublicId)
    }
    // Keyed on both values, so the coach starts only once there are sentences for it to point at.
    // The helper returns a function, which is invoked at once.
    LaunchedEffect(showSegmentCoachIntro.value, segments.isNotEmpty()) {
        if (showSegmentCoachIntro.value && segments.isNotEmpty()) {
            StartSegmentCoachAction(scope, showSegmentCoachIntro, segmentCoachStepIndex, context)()
        }
    }
    // A new play URL replaces the media item and prepares it without starting playback. A null URL
    // leaves the player as it is.
    LaunchedEffect(state.playUrl) {
        val url = state.playUrl ?: return@LaunchedEffect
        segmentPlayer.setMediaItem(MediaItem.fromUri(url))
        segmentPlayer.prepare()
    }
    // The listener sets hasVideoTrack from the player's tracks.
    DisposableEffect(segmentPlayer) {
        val listener = TrackPresenceListener(hasVideoTrack)
        segmentPlayer.addListener(listener)
        // The last expression is the effect's dispose result, so the listener is removed when the
        // screen leaves composition or the player instance changes.
        ExoPlayerListenerRemoval(segmentPlayer, listener)
    }
    // Rebuilt on each recomposition. The polling loop keeps the instance from its launch, which is
    // enough because it holds only the player, the view model and State objects.
    val stopPreview = StopPreviewPlaybackAction(segmentPlayer, segmentAdjVm, isWholePlaying, isPreviewPlaying, previewSegment, uiState)
    // Follows the player: a single-sentence preview stops at the sentence end, whole preview at the
    // media end, and the selection follows the preview, the playback or the centre line.
    LaunchedEffect(segmentPlayer, segments) {
        // The loop runs until the effect is cancelled, which happens when the screen leaves or the
        // player or segments list changes.
        while (true) {
            // Milliseconds to seconds: 2350 ms becomes 2.35.
            currentPositionSec.value = segmentPlayer.currentPosition / 1000.0
            val preview = previewSegment.value
            // The check runs once per tick, so a preview ending at 4.20 s stops on the first tick
            // at or after 4.20 and may run up to about 100 ms past it.
            if (isPreviewPlaying.value && preview != null && currentPositionSec.value >= preview.endSec) {
                stopPreview()
            }
            // STATE_ENDED is checked only while whole preview is on, so a sentence preview
            // reaching the media end is left to the check above.
            if (isWholePlaying.value && segmentPlayer.playbackState == Player.STATE_ENDED) {
                stopPreview()
            }
            // Runs on every tick, after the stop checks, with the same list passed as both
            // segments and effective segments.
            segmentPreviewSync(
                segments, segmentAdjVm, effectiveSegments, manualSelectionLockUntilMs, previewSegment,
                uiState, isWholePlaying, currentPositionSec, timeAtCenterSec,
            )
            // delay is also the point where cancellation ends the loop.
            delay(100L)
        }
    }

    // The picked or captured image is copied into the app's files first, so it outlives the
    // picker's grant; then the subtitle erase (when on in settings) offers the cleaned version.
    val onIllustrationImage: (Uri) -> Unit = { source ->
        scope.launch {
            val outUri = withContext(Dispatchers.IO) {
                runCatching {
                    // The file name carries the pending segment id and the current time, so
                    // repeated picks for one sentence never overwrite each other.
                    val file = File(segmentIllustrationDir(context), "segment_${pendingCaptureSegmentId.value}_${System.currentTimeMillis()}.jpg")
                    // A null stream makes !! throw inside runCatching. That, like any copy
                    // failure, yields null and the read-failure toast.
                    context.contentResolver.openInputStream(source)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    Uri.fromFile(file)
                }.getOrNull()
            }
            if (outUri == null) {
                toastCenter(context, "图片读取失败")
            } else if (autoEraseSubtitle.value) {
                // The original stays in compareOriginalUri so the comparison sheet can show it and
                // keep it if chosen.
                compareOriginalUri.value = outUri
                // Raises the full-screen progress overlay before erasing starts. The erase helper
                // receives this state.
                processingSubtitleErase.value = true
                eraseSubtitleAndShowCompare(
                    segments, context, outUri, uiState, subtitleEraseDebugOverlay,
                    processingSubtitleErase, compareCleanedUri, showSubtitleCompareSheet,
                )
            } else {
                // applyIllustrationUriToCurrentSegment reads and clears pendingCaptureSegmentId.
                // The image lands on the sentence that was current when the picker opened, even if
                // the selection moved since, and is dropped if that sentence is gone. oldUri is
                // null because there is no alternative file to remove.
                applyIllustrationUriToCurrentSegment(
                    scope, pendingCaptureSegmentId, segmentIllustrations, context, segments, outUri, null,
                )
            }
        }
    }
    // The photo picker returns null when the user backs out, and nothing happens then.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onIllustrationImage(uri)
    }
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingCameraUri.value
        // saved is false when the camera is cancelled. The Uri comes from saveable state, set when
        // the camera button prepared the file.
        if (saved && uri != null) onIllustrationImage(uri)
    }
    // Second half of the camera flow: segmentImageCameraAction asks for permission when it is
    // missing, and a grant lands here.
    val requestCameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val uri = pendingCameraUri.value
        if (!granted) {
            toastCenter(context, "需要相机权限才能拍照")
        } else if (uri != null) {
            // Launches the camera with the file Uri prepared before the permission request.
            takePictureLauncher.launch(uri)
        }
    }

    // The outer Box stacks the scaffold, the erase overlay and the coach overlay. Later children
    // draw on top of earlier ones.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                Box(Modifier.background(Color.Black)) {
                    SegmentAdjustmentTopBarContent(
                        segmentAdjVm, onBack, scope, segmentPlayer, illustrationStore, materialPublicId,
                        segmentIllustrations, isWholePlaying, isPreviewPlaying, previewSegment, sliderSeekedSec,
                        snackbarHostState,
                    )
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = AppVisualTokens.pageBackground,
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                // Video, or for audio the current sentence's illustration.
                Box(
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    if (hasVideoTrack.value == true) {
                        // Shown only once the listener has confirmed a video track.
                        AndroidView(factory = PlayerAreaViewFactory(segmentPlayer), modifier = Modifier.fillMaxSize())
                    } else {
                        // resetKey is the material id, so the image resets when another material
                        // opens.
                        StableIllustrationAsyncImage(
                            uri = currentSegment?.let { segmentIllustrations.value[it.id] },
                            modifier = Modifier.fillMaxSize(),
                            contentDescription = "本句配图",
                            contentScale = ContentScale.Fit,
                            resetKey = materialPublicId,
                        )
                    }
                }
                state.error?.let { Text(it, color = AppVisualTokens.danger, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
                // With video showing, the illustration button is not offered at all.
                if (hasVideoTrack.value != true) {
                    // Disabled until a sentence is selected. The button content changes depending
                    // on whether that sentence already has an image.
                    FilledTonalButton(
                        onClick = ShowIllustrationPickerAction(showIllustrationPickerSheet),
                        enabled = currentSegment != null,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    ) { IllustrationButtonContent(currentSegment?.let { segmentIllustrations.value[it.id] }) }
                }
                // Gets the same list as the sentence list, so indices match. isPlaying is true
                // during either a whole preview or a sentence preview.
                WaveformView(
                    modifier = Modifier.fillMaxWidth().height(110.dp)
                        .onGloballyPositioned(SegmentCoachWindowBoundsListener(segmentCoachRects)),
                    segments = effectiveSegments,
                    currentIndex = state.currentSegmentIndex,
                    totalDurationSec = totalDurationSec,
                    currentPositionSec = currentPositionSec.value,
                    isPlaying = isWholePlaying.value || isPreviewPlaying.value,
                    segmentPlayRequestKey = state.segmentPlayRequestKey,
                    loopMode = "sentence",
                    showABLabels = true,
                    waveformPeaks = waveformPeakResult.value?.peaks,
                    sliderSeekedSec = sliderSeekedSec.value,
                    onSliderSeekConsumed = SegmentSliderSeekReset(sliderSeekedSec),
                    onTimeAtCenterSec = SegmentTimeAtCenterUpdater(timeAtCenterSec),
                    onWaveformScrollReleased = SliderSeekAction(
                        segmentPlayer, totalDurationSec, segments, effectiveSegments, segmentAdjVm, previewSegment, isPreviewPlaying,
                    ),
                    onSegmentClick = SegmentSelectAction(segmentAdjVm, manualSelectionLockUntilMs, previewSegment, isPreviewPlaying),
                    onSegmentDoubleTap = PlaySegmentPreviewAction(
                        segmentPlayer, effectiveSegments, isWholePlaying, sliderSeekedSec, previewSegment, isPreviewPlaying,
                    ),
                    onBoundaryDragging = SegmentDragStateUpdater(dragState),
                    onBoundaryDragEnd = SegmentBoundaryDragEndHandler(
                        totalDurationSec, segments, segmentAdjVm, waveformPeakResult, effectiveSegments, dragState,
                    ),
                )
                // editable gates the nudge, merge and delete controls. Split, undo and whole
                // preview have their own conditions.
                val editable = currentSegment != null
                // A and B nudges (tap: 0.1 s; hold: repeats).
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each chip sits in a Box whose window bounds are stored for the coach
                    // overlay. This one writes its rect inline, the others through helpers.
                    Box(Modifier.onGloballyPositioned { segmentCoachRects.value = segmentCoachRects.value.copy(aLeft = it.boundsInWindow()) }) {
                        MicroAdjustChip("A", arrowLeft = true, enabled = editable, onAdjust = AdjustLeftAction(segmentAdjVm))
                    }
                    Box(Modifier.onGloballyPositioned(UpdateCoachRectARight(segmentCoachRects))) {
                        MicroAdjustChip("A", arrowLeft = false, enabled = editable, onAdjust = AdjustARightAction(segmentAdjVm))
                    }
                    Box(Modifier.onGloballyPositioned(UpdateCoachRectBLeft(segmentCoachRects))) {
                        MicroAdjustChip("B", arrowLeft = true, enabled = editable, onAdjust = AdjustBLeftAction(segmentAdjVm))
                    }
                    Box(Modifier.onGloballyPositioned(UpdateCoachRectBRight(segmentCoachRects))) {
                        MicroAdjustChip("B", arrowLeft = false, enabled = editable, onAdjust = AdjustBRightAction(segmentAdjVm))
                    }
                }
                // Merge, split at the centre line, delete, undo, whole preview.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = MergeWithPreviousAction(segmentAdjVm), enabled = editable,
                        modifier = Modifier.onGloballyPositioned(UpdateCoachRectMergePrev(segmentCoachRects)),
                        content = MergeWithPreviousIcon,
                    )
                    // Split is not gated by a selection. It works from the time under the
                    // waveform's centre line and the total duration.
                    IconButton(
                        onClick = SplitAtCenterAction(segmentAdjVm, totalDurationSec, timeAtCenterSec),
                        modifier = Modifier.onGloballyPositioned(UpdateCoachRectSplit(segmentCoachRects)),
                        content = SplitSegmentIcon,
                    )
                    IconButton(
                        onClick = DeleteCurrentSegmentAction(segmentAdjVm), enabled = editable,
                        modifier = Modifier.onGloballyPositioned(UpdateCoachRectDelete(segmentCoachRects)),
                        content = DeleteSegmentIcon,
                    )
                    IconButton(
                        onClick = MergeWithNextAction(segmentAdjVm), enabled = editable,
                        modifier = Modifier.onGloballyPositioned(UpdateCoachRectMergeNext(segmentCoachRects)),
                        content = MergeWithNextIcon,
                    )
                    // Undo depends only on the view model's canUndoEdit flag, not on whether a
                    // sentence is selected.
                    IconButton(
                        onClick = SegmentUndoAction(segmentAdjVm), enabled = state.canUndoEdit,
                        modifier = Modifier.onGloballyPositioned { segmentCoachRects.value = segmentCoachRects.value.copy(undo = it.boundsInWindow()) },
                    ) { SegmentUndoIcon(uiState) }
                    // Whole preview is always enabled. The icon follows isWholePlaying.
                    IconButton(
                        onClick = PlayWholePreviewAction(segmentPlayer, isWholePlaying, previewSegment, isPreviewPlaying, hasStartedWholePreview),
                        modifier = Modifier.onGloballyPositioned(UpdateCoachRectPreview(segmentCoachRects)),
                    ) { SegmentPreviewIcon(isWholePlaying) }
                }
                // weight(1f) gives the list whatever height is left below the fixed video area,
                // waveform and button rows.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f)
                        .onGloballyPositioned(SegmentCoachRectCapture(segmentCoachRects)),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    content = SegmentListContent(
                        effectiveSegments, uiState, segmentIllustrations, segmentPlayer, isWholePlaying, sliderSeekedSec,
                        previewSegment, isPreviewPlaying, segmentAdjVm, manualSelectionLockUntilMs, segmentCoachRects,
                        segmentToEdit, segmentEditTextField,
                    ),
                )
            }
        }

        // Covers the whole screen, including the top bar, so nothing can be tapped while the
        // subtitle erase runs.
        if (processingSubtitleErase.value) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(Modifier.height(12.dp))
                    Text("正在去除字幕…", color = Color.White)
                }
            }
        }

        val coachIndex = segmentCoachStepIndex.value
        // The overlay appears only for a valid step index, so -1 or any out-of-range value hides
        // it.
        if (coachIndex in segmentCoachStepKeys.value.indices) {
            SegmentAdjustmentCoachOverlay(
                stepKeys = segmentCoachStepKeys.value,
                stepIndex = coachIndex,
                layoutRects = segmentCoachRects.value,
                onPrev = DecreaseCoachStepAction(segmentCoachStepIndex),
                onNext = IncreaseCoachStepAction(segmentCoachStepIndex, segmentCoachStepKeys),
                onFinish = {
                    segmentCoachStepIndex.value = -1
                    scope.launch { markCoachMarksSeen(context) }
                },
            )
        }
    }

    // The edit sheet is open while a segment is set. Opening a different segment refills the text
    // field through the keyed effect.
    segmentToEdit.value?.let { seg ->
        LaunchedEffect(seg) { syncSegmentEditTextField(seg, segmentEditTextField) }
        ModalBottomSheet(onDismissRequest = SegmentEditDismissAction(segmentToEdit)) {
            SegmentEditSheetContent(seg, segmentEditTextField, clipboardManager, segmentToEdit, segmentAdjVm)
        }
    }

    if (showIllustrationPickerSheet.value) {
        // Dismissing the sheet only hides it. A pending segment id set by a button stays until an
        // image is applied.
        ModalBottomSheet(onDismissRequest = { setShowIllustrationPickerSheet(showIllustrationPickerSheet, false) }) {
            // Gets the three launchers and both pending states, so its camera and gallery buttons
            // can record the target sentence before launching.
            SegmentAdjustmentSheetContent(
                showIllustrationPickerSheet, isPaidUser, context, segments, requestCameraPermissionLauncher,
                takePictureLauncher, uiState, pendingCaptureSegmentId, pendingCameraUri, pickImageLauncher,
            )
        }
    }

    // Opened by the erase step once a cleaned image is ready, to choose between it and the
    // original.
    if (showSubtitleCompareSheet.value) {
        ModalBottomSheet(onDismissRequest = HideSubtitleCompareSheetAction(showSubtitleCompareSheet)) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("去除字幕对比", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Two images side by side, each taking half the width through weight(1f).
                    listOf("原图" to compareOriginalUri.value, "去字幕" to compareCleanedUri.value).forEach { (label, uri) ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            StableIllustrationAsyncImage(
                                uri = uri,
                                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                                contentDescription = label,
                                resetKey = label,
                            )
                            Text(label, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Receives both the cleaned and original Uris, so the choice can settle which file
                // becomes the illustration.
                FilledTonalButton(
                    onClick = ApplyCleanedCompareAction(
                        compareCleanedUri, compareOriginalUri, scope, pendingCaptureSegmentId, segmentIllustrations,
                        context, segments, showSubtitleCompareSheet,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    content = UseCleanedImageLabel,
                )
                // Keeps the original copy as the sentence's image and closes the sheet through the
                // same shared states.
                OutlinedButton(
                    onClick = ApplyOriginalCompareAction(
                        compareOriginalUri, scope, pendingCaptureSegmentId, segmentIllustrations, context, segments,
                        showSubtitleCompareSheet,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    content = KeepOriginalImageLabel,
                )
            }
        }
    }
}
