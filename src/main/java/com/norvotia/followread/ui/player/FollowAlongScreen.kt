/*
 * Runs a landscape, immersive follow-along player. The user steps through a material's segments,
 * plays the original media for one segment, records their own reading and plays it back, with both
 * waveforms drawn one above the other. FollowAlongScreen collects the view model's uiState and
 * settings and keeps two ExoPlayers (original and user recording) and a MediaRecorder in Compose
 * state. Effects keyed on the current segment seek the original player, pause it at the segment
 * end and abort any recording in progress. The waveform helpers slice and resample peak arrays
 * into fixed bar rows, and the TV helpers probe the local subnet before onEnterTvCast runs.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.MediaRecorder
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.text.format.Formatter
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.audio.AlignedRecordingResult
import com.norvotia.followread.audio.WaveformPeakResult
import com.norvotia.followread.audio.alignWaveforms
import com.norvotia.followread.audio.loadWaveformPeaks
import com.norvotia.followread.data.FollowAlongGuideStore
import com.norvotia.followread.data.SegmentIllustrationStore
import com.norvotia.followread.ui.cast.CastConnectOrchestrator
import com.norvotia.followread.ui.cast.TvCastSession
import com.norvotia.followread.ui.cast.TvCastSource
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.theme.AppVisualTokens
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

private const val SEGMENT_BARS_PER_SECOND = 100
private const val SEGMENT_MAX_BARS = 250 // 最多 250 根
private const val SEGMENT_MIN_BARS = 60 // 最少 60 根

/**
 * Entry composable. initialLoopMode reaches loadMaterial once per material. initialSegmentIndex is
 * applied only once the segment list is long enough to contain it. onEnterTvCast receives the
 * material duration in whole minutes, the current segment index and the cast source.
 */
@Composable
fun FollowAlongScreen(
    materialPublicId: String,
    viewModel: FollowAlongViewModel,
    onBack: () -> Unit,
    initialLoopMode: String? = null,
    initialSegmentIndex: Int? = null,
    onEnterTvCast: (Int, Int, TvCastSource) -> Unit = { _, _, _ -> }
) {
    // Every branch below reads this state. The screen returns early while loading, when there are
    // no segments, or when playUrl is null. The state holders and effects declared above those
    // returns still run in each of these states.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Null when the context is not an Activity. In that case orientation and system-bar handling
    // are skipped, and requestExit calls onBack directly.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val castConnectOrchestrator = remember { CastConnectOrchestrator(context.applicationContext) }
    val castSession = remember { TvCastSession(context.applicationContext) }
    var showFollowAlongCoachIntro by remember { mutableStateOf(false) }
    // Window bounds of the buttons the coach overlay points at. Each button's onGloballyPositioned
    // replaces one field through copy, so the rectangles follow later layout changes.
    var followAlongCoachRects by remember { mutableStateOf(FollowAlongCoachLayoutRects()) }
    var followAlongCoachStepKeys by remember { mutableStateOf(emptyList<FollowAlongCoachStepKey>()) }
    var followAlongCoachStepIndex by remember { mutableIntStateOf(0) }

    // Re-runs whenever the material id or the initial loop mode changes, so the view model reloads
    // for each new pair.
    LaunchedEffect(materialPublicId, initialLoopMode) {
        viewModel.loadMaterial(materialPublicId, initialLoopMode)
    }
    // Keyed on segments.size, so the initial index waits until segments exist. For example, with
    // initialSegmentIndex 5, the effect does nothing while the list is empty. After a load of 10
    // segments it calls setCurrentIndex(5). An index outside the list is ignored.
    LaunchedEffect(initialSegmentIndex, uiState.segments.size) {
        val idx = initialSegmentIndex ?: return@LaunchedEffect
        if (idx in uiState.segments.indices) viewModel.setCurrentIndex(idx)
    }

    // Set by requestExit so the dispose handler below does not set the orientation a second time
    // after the exit path has already reset it.
    var suppressRestoreOrientationOnDispose by remember { mutableStateOf(false) }
    // Guards requestExit so that repeated taps on the back button, or a back key press during the
    // posted frame, trigger only one exit.
    var exitingByBack by remember { mutableStateOf(false) }
    // Read by both the factory and the update of the PlayerView. Once this is true, the view's
    // player is set to null on the next recomposition.
    var detachPlayerOnExit by remember { mutableStateOf(false) }

    // 退出：先解绑 PlayerView、恢复方向与系统栏，再在下一帧回调 onBack
    val requestExit: () -> Unit = {
        if (!exitingByBack) {
            // Set before any window work, so a second call arriving before the posted onBack is
            // ignored.
            exitingByBack = true
            // The window changes run only with an activity. The elvis branch calls onBack at once
            // and makes no orientation or system-bar change.
            activity?.let { a ->
                detachPlayerOnExit = true
                suppressRestoreOrientationOnDispose = true
                a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                WindowCompat.setDecorFitsSystemWindows(a.window, false)
                WindowInsetsControllerCompat(a.window, a.window.decorView).apply {
                    show(WindowInsetsCompat.Type.systemBars())
                }
                a.window.decorView.post { onBack() }
            } ?: onBack()
        }
    }

    val isLandscape = true
    // Gates creation of the AndroidView below. It starts false on each entry, so the video layer
    // appears only after the delay has elapsed.
    var landscapeVideoReady by remember { mutableStateOf(false) }
    // 横屏时延迟 200ms 再挂载视频层
    LaunchedEffect(isLandscape) {
        if (isLandscape) {
            landscapeVideoReady = false
            delay(200)
            landscapeVideoReady = true
        } else {
            landscapeVideoReady = false
        }
    }

    // On entry, the screen locks landscape, draws edge to edge and hides the system bars.
    // enforceImmersive is repeated at the next frame and after 80 ms and 320 ms, so bars shown
    // again shortly after entry are hidden once more.
    DisposableEffect(Unit) {
        activity?.let { a ->
            a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            WindowCompat.setDecorFitsSystemWindows(a.window, false)
            enforceImmersive(a)
            a.window.decorView.post { enforceImmersive(a) }
            a.window.decorView.postDelayed({ enforceImmersive(a) }, 80L)
            a.window.decorView.postDelayed({ enforceImmersive(a) }, 320L)
        }
        onDispose {
            // requestExit 已恢复过方向时不再覆盖
            if (suppressRestoreOrientationOnDispose) return@onDispose
            // Reached only when requestExit has not run. This path resets the orientation but does
            // not show the system bars again.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // The seen flag is persisted through the guide store before the overlay is hidden. The overlay
    // therefore disappears only after markCoachMarksSeen returns.
    val dismissFollowAlongCoachIntro: suspend () -> Unit = {
        FollowAlongGuideStore.markCoachMarksSeen(context.applicationContext)
        showFollowAlongCoachIntro = false
    }
    // 返回键：引导显示时先关闭引导，否则退出
    BackHandler {
        if (showFollowAlongCoachIntro) {
            scope.launch { dismissFollowAlongCoachIntro() }
        } else {
            requestExit()
        }
    }

    // Starts false on every entry and changes only through the launcher result. The record button
    // stays dimmed and does nothing until permission is granted.
    val hasRecordPermission = remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasRecordPermission.value = granted
    }
    // Requests the permission once per entry. When the permission is already granted, the
    // RequestPermission contract reports true without showing a dialog.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    val segments = uiState.segments
    val currentIndex = uiState.currentIndex
    // getOrNull leaves activeSegment null while currentIndex is outside the list, for example
    // before segments load.
    val activeSegment = segments.getOrNull(currentIndex)
    // The Chinese translation of the first analysis sentence whose segmentId matches the active
    // segment. It is null when there is no core analysis or no match, and null or blank hides the
    // translation line below.
    val activeExplanation =
        activeSegment?.let { seg -> uiState.coreAnalysis?.sentences?.firstOrNull { it.segmentId == seg.id }?.translationZh }
    val playUrl = uiState.playUrl
    // Looked up by segment position, not by segment id, so the recording follows the index passed
    // to saveUserRecording.
    val userPath = uiState.userRecordings[currentIndex]

    val store = remember { SegmentIllustrationStore(context.applicationContext) }
    // Maps segment id to illustration Uri for the current material. The map is empty for a blank
    // material id, and the active segment's entry is shown when the media has no video track.
    var segmentIllustrations by remember { mutableStateOf<Map<Long, Uri>>(emptyMap()) }
    // Three states: null until track information exists, true for media with video, false for
    // audio-only media. Only false shows the illustration.
    var hasVideoTrack by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(materialPublicId) {
        segmentIllustrations = if (materialPublicId.isNotBlank()) {
            val uriMap = store.getMaterialMap(materialPublicId)
            uriMap
        } else {
            emptyMap()
        }
    }

    // A new player is built for each material id. The DisposableEffect keyed on the same instance
    // releases the old player when the id changes or the screen leaves.
    val exoPlayerOriginal = remember(materialPublicId) {
        ExoPlayer.Builder(context).build()
    }
    DisposableEffect(exoPlayerOriginal) {
        onDispose { exoPlayerOriginal.release() }
    }
    DisposableEffect(exoPlayerOriginal) {
        // 无轨道信息时为 null
        fun detectHasVideo(player: ExoPlayer): Boolean? {
            val groups = player.currentTracks.groups
            if (groups.isEmpty()) return null
            return groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
        }
        // Reads the tracks once before the listener is attached, in case they are already known.
        // The listener then applies the same rule on every change.
        hasVideoTrack = detectHasVideo(exoPlayerOriginal)
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                // Same rule as detectHasVideo: an empty group list gives null, and any video group
                // with at least one track gives true.
                hasVideoTrack = if (tracks.groups.isEmpty()) {
                    null
                } else {
                    tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
                }
            }
        }
        exoPlayerOriginal.addListener(listener)
        onDispose { exoPlayerOriginal.removeListener(listener) }
    }

    val currentIllustrationUri = activeSegment?.let { segmentIllustrations[it.id] }
    // Mirrors the original player's isPlaying through the listener further down. The record button
    // uses it to refuse starting while audio plays.
    var isPlayingOriginal by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    var recordingFilePath by remember { mutableStateOf<String?>(null) }
    var recordingStartTimeMs by remember { mutableStateOf<Long?>(null) }
    // Shared by the record button, the segment-change abort, the amplitude sampler and the dispose
    // handler. It is non-null only between a successful setup and a stop, release or failure.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    DisposableEffect(Unit) {
        onDispose {
            // MediaRecorder.stop throws when no valid data has been recorded, so the exception is
            // swallowed and release still runs. A recording interrupted here is not passed to
            // saveUserRecording.
            try {
                recorder?.stop()
            } catch (e: Exception) {
            }
            recorder?.release()
            recorder = null
        }
    }

    // Not keyed, so this player lives for the whole screen and is released exactly once by the
    // effect below.
    val exoPlayerUser = remember {
        ExoPlayer.Builder(context).build()
    }
    DisposableEffect(Unit) {
        onDispose { exoPlayerUser.release() }
    }

    // Timing starts on entry and stops on leaving. The lifecycle observer below pauses and resumes
    // it while the app is in the background.
    DisposableEffect(viewModel) {
        viewModel.startFollowAlongTiming()
        onDispose { viewModel.stopFollowAlongTiming() }
    }

    // App 退到后台（ON_STOP）时停止计时并暂停两个播放器；回到前台（ON_START）再续计时。
    DisposableEffect(exoPlayerOriginal, exoPlayerUser) {
        val lifecycleObserver = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> viewModel.startFollowAlongTiming()
                Lifecycle.Event.ON_STOP -> {
                    viewModel.stopFollowAlongTiming()
                    if (exoPlayerOriginal.isPlaying) exoPlayerOriginal.pause()
                    if (exoPlayerUser.isPlaying) exoPlayerUser.pause()
                }
                else -> Unit
            }
        }
        // Observes the whole process rather than this activity, so moving between the app's own
        // activities does not trigger ON_STOP here.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        onDispose { ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver) }
    }

    // Set to true by the previous and next buttons and by the swipe, before they change the index.
    // The segment effect uses it as playWhenReady and then resets it. Index changes from the
    // initial index or a reload therefore only seek, without playing.
    var shouldAutoPlayOnSegmentChange by remember { mutableStateOf(false) }
    // Segment bounds in player milliseconds. They are used by the play button, the end-of-segment
    // watcher and the listener that seeks back after the user's recording finishes.
    var activeSegmentStartMs by remember { mutableStateOf<Long?>(null) }
    var activeSegmentEndMs by remember { mutableStateOf<Long?>(null) }

    val segmentEndPaddingMs = 0L
    val segmentEndCrossNextMs = 0L
    // 切句时定位到本句起点，并算出本句的截止位置
    LaunchedEffect(playUrl, activeSegment?.id) {
        val url = playUrl ?: return@LaunchedEffect
        val seg = activeSegment ?: return@LaunchedEffect
        val prev = segments.getOrNull(currentIndex - 1)
        // When the previous segment ends after this one starts, playback starts at the previous
        // end. For example, prev.endSec 3.2 and seg.startSec 3.0 give a startMs of 3200.
        val startSec = if (prev != null && prev.endSec > seg.startSec) prev.endSec else seg.startSec
        val startMs = (startSec * 1000).toLong().coerceAtLeast(0L)
        val rawEndMs = (seg.endSec * 1000).toLong()
        val paddedEndMs = segmentEndPaddingMs + rawEndMs
        val next = segments.getOrNull(currentIndex + 1)
        // A cap taken from the next segment's start plus the crossing allowance, never lower than
        // this segment's raw end.
        val nextCapMs = next?.let {
            ((it.startSec * 1000).toLong() + segmentEndCrossNextMs).coerceAtLeast(rawEndMs)
        }
        // The end is kept between rawEndMs and the cap. With both offsets at zero, paddedEndMs
        // equals rawEndMs and endMs is always rawEndMs. For example, rawEnd 5000 with a next start
        // of 4800 gives a cap of 5000 and an end of 5000.
        val endMs = if (nextCapMs != null) {
            paddedEndMs.coerceAtMost(nextCapMs).coerceAtLeast(rawEndMs)
        } else {
            paddedEndMs.coerceAtLeast(rawEndMs)
        }
        // The same URL is set and prepared again for every segment change, then the player seeks
        // to startMs. The whole file is loaded, and the segment is enforced only through the seek
        // and the end watcher.
        exoPlayerOriginal.setMediaItem(MediaItem.Builder().setUri(url).build())
        exoPlayerOriginal.prepare()
        exoPlayerOriginal.seekTo(startMs)
        exoPlayerOriginal.playWhenReady = shouldAutoPlayOnSegmentChange
        activeSegmentStartMs = startMs
        activeSegmentEndMs = endMs
        // The auto-play request is consumed by this one segment change.
        shouldAutoPlayOnSegmentChange = false
    }

    var waveformPeakResult by remember { mutableStateOf<WaveformPeakResult?>(null) }
    // Loaded once per non-blank material id. A null result leaves the current value unchanged.
    LaunchedEffect(materialPublicId) {
        if (materialPublicId.isBlank()) return@LaunchedEffect
        val result = viewModel.loadWaveformPeaks(materialPublicId)
        if (result != null) waveformPeakResult = result
    }

    // 用户本句录音变化后重新生成波形峰值
    var userRecordingPeakResult by remember { mutableStateOf<WaveformPeakResult?>(null) }
    // Recomputed whenever the current segment's recording path changes. A null path clears the
    // result, which hides the recorded waveform.
    LaunchedEffect(userPath) {
        userRecordingPeakResult = userPath?.let { path ->
            loadWaveformPeaks(context, Uri.fromFile(File(path)))
        }
    }

    // 录音去掉前导静音后与本句原音波形对齐
    val alignedRecording = remember(waveformPeakResult, activeSegment?.id, userRecordingPeakResult) {
        val original = waveformPeakResult
        val seg = activeSegment
        val rec = userRecordingPeakResult
        if (original == null || seg == null || rec == null || original.durationSec <= 0) {
            null
        } else {
            // Slices the material's peaks in proportion to time. For example, 1000 peaks over 100
            // s with a segment from 12.5 to 15 s give from 125 and to 150, so 25 peaks are passed
            // to alignWaveforms. Because to is clamped at from or above, the range is never
            // inverted.
            val n = original.peaks.size
            val from = (seg.startSec / original.durationSec * n).toInt().coerceIn(0, n)
            val to = (seg.endSec / original.durationSec * n).toInt().coerceIn(from, n)
            alignWaveforms(original.peaks.copyOfRange(from, to), rec.peaks, rec.durationSec)
        }
    }

    val settings by viewModel.settings.collectAsState()
    // Local to this screen and reset per material, starting at 3 (hidden). The view model only
    // receives "hide" or "show" from the text button below.
    var textDisplayMode by remember(materialPublicId) { mutableIntStateOf(3) }

    // A speed string that does not parse falls back to 1×.
    LaunchedEffect(settings.speed) {
        val speedFloat = settings.speed.toFloatOrNull() ?: 1f
        exoPlayerOriginal.setPlaybackSpeed(speedFloat)
    }

    // 逐句模式下最后一句已录音即视为完成跟读
    LaunchedEffect(settings.loopMode, currentIndex, segments.size, uiState.userRecordings) {
        // The effect re-runs when userRecordings changes. markFollowReadCompleted is called on
        // each run in which these conditions hold.
        if (settings.loopMode == "sentence" && segments.isNotEmpty() && currentIndex == segments.lastIndex &&
            uiState.userRecordings[currentIndex] != null
        ) {
            viewModel.markFollowReadCompleted()
        }
    }

    var currentPositionSec by remember { mutableStateOf(0.0) }
    // Polls every 80 ms for as long as this player instance is current. The value positions the
    // playhead in SegmentWaveformView.
    LaunchedEffect(exoPlayerOriginal) {
        while (true) {
            delay(80L)
            // The player holds the whole file, so its position is already on the material's timeline.
            currentPositionSec = exoPlayerOriginal.currentPosition / 1000.0
        }
    }

    var userRecordingPlayPositionSec by remember { mutableStateOf(0.0) }
    var isPlayingUserRecording by remember { mutableStateOf(false) }
    var originalVolumeBeforeUserPlayback by remember { mutableStateOf<Float?>(null) }
    // These two flags decide whether the PlayMine and PrevNext steps are included in the coach
    // tour.
    val canShowFollowAlongPlayMineGuide = userPath != null && !isRecording
    val canShowFollowAlongPrevNextGuide = segments.size > 1

    // Asks the guide store once on entry whether the coach marks are still due. The overlay itself
    // is drawn only in the main layout.
    LaunchedEffect(isLandscape) {
        if (!isLandscape) return@LaunchedEffect
        if (!FollowAlongGuideStore.shouldShowCoachMarks(context.applicationContext)) return@LaunchedEffect
        showFollowAlongCoachIntro = true
    }
    // Rebuilds the step list whenever step availability changes and restarts at the first step.
    // For example, one segment with no recording gives Back, Tv, Original and Record.
    LaunchedEffect(showFollowAlongCoachIntro, canShowFollowAlongPrevNextGuide, canShowFollowAlongPlayMineGuide) {
        if (!showFollowAlongCoachIntro) return@LaunchedEffect
        followAlongCoachStepKeys = buildList {
            add(FollowAlongCoachStepKey.Back)
            add(FollowAlongCoachStepKey.Tv)
            if (canShowFollowAlongPrevNextGuide) add(FollowAlongCoachStepKey.PrevNext)
            add(FollowAlongCoachStepKey.Original)
            add(FollowAlongCoachStepKey.Record)
            if (canShowFollowAlongPlayMineGuide) add(FollowAlongCoachStepKey.PlayMine)
        }
        if (followAlongCoachStepKeys.isEmpty()) return@LaunchedEffect
        followAlongCoachStepIndex = 0
    }

    // Restarts the polling whenever the recording path changes. The position drives the playback
    // split in the recorded waveform.
    LaunchedEffect(exoPlayerUser, userPath) {
        while (true) {
            delay(80L)
            userRecordingPlayPositionSec = exoPlayerUser.currentPosition / 1000.0
        }
    }

    // 录音时每 50ms 采样一次振幅
    val recordingAmplitudes = remember { mutableStateListOf<Int>() }
    // rememberUpdatedState lets the sampling loop see the recorder assigned in onClick, even
    // though the effect is keyed only on isRecording.
    val recorderState = rememberUpdatedState(recorder)
    // Clearing the samples when recording stops means each new take starts with an empty live
    // waveform. The effect is cancelled and restarted whenever isRecording flips.
    LaunchedEffect(isRecording) {
        if (!isRecording) {
            recordingAmplitudes.clear()
            return@LaunchedEffect
        }
        while (true) {
            delay(50L)
            try {
                // The loop stops when the recorder becomes null or maxAmplitude throws. Each
                // reading is the peak since the previous call, clamped to zero or above.
                val r = recorderState.value ?: break
                recordingAmplitudes.add(r.maxAmplitude.coerceAtLeast(0))
            } catch (e: Exception) {
                break
            }
        }
    }

    // 原声播到本句截止位置即暂停
    LaunchedEffect(exoPlayerOriginal, activeSegmentEndMs) {
        while (true) {
            delay(35L)
            val endMs = activeSegmentEndMs
            // Checked every 35 ms, so playback can run past endMs by up to about one polling
            // interval before it pauses. The loop restarts whenever activeSegmentEndMs changes.
            if (endMs != null && exoPlayerOriginal.isPlaying && exoPlayerOriginal.currentPosition >= endMs) {
                exoPlayerOriginal.pause()
            }
        }
    }

    DisposableEffect(exoPlayerOriginal) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPlayingOriginal = isPlaying
            }
        }
        exoPlayerOriginal.addListener(listener)
        onDispose { exoPlayerOriginal.removeListener(listener) }
    }

    DisposableEffect(exoPlayerUser) {
        val listener = object : Player.Listener {
            // While the user's recording plays, the original is paused and muted, with its volume
            // saved. When the recording stops, the saved volume is restored and the original seeks
            // back to the segment start.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPlayingUserRecording = isPlaying
                if (isPlaying) {
                    if (isPlayingOriginal) exoPlayerOriginal.pause()
                    originalVolumeBeforeUserPlayback = exoPlayerOriginal.volume
                    exoPlayerOriginal.volume = 0f
                } else {
                    originalVolumeBeforeUserPlayback?.let { exoPlayerOriginal.volume = it }
                    originalVolumeBeforeUserPlayback = null
                    // A null start falls back to 0, the beginning of the file.
                    exoPlayerOriginal.seekTo(activeSegmentStartMs ?: 0L)
                }
            }
        }
        exoPlayerUser.addListener(listener)
        onDispose { exoPlayerUser.removeListener(listener) }
    }

    // 切句时中止进行中的录音
    LaunchedEffect(currentIndex) {
        // The recording in progress is dropped without being saved, and its path is cleared.
        // Recordings that were not running are left untouched.
        if (isRecording) {
            try {
                recorder?.stop()
            } catch (e: Exception) {
            }
            recorder?.release()
            recorder = null
            isRecording = false
            recordingFilePath = null
        }
    }

    // This loading screen and the two fallbacks below share the same layout. Their back button
    // calls requestExit, so the window state is restored on every exit path.
    if (uiState.isLoading) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            IconButton(
                onClick = requestExit,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp)
            ) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        }
        return
    }

    // Shown when loading finished with no segments.
    if (segments.isEmpty()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            IconButton(
                onClick = requestExit,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp)
            ) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无断句数据", color = Color.White)
            }
        }
        return
    }

    // Shows uiState.error when present; otherwise it shows the fixed message about cleared local
    // cache.
    if (playUrl == null) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            IconButton(
                onClick = requestExit,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp)
            ) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = uiState.error ?: "本地缓存数据已清除，请重新导入",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        return
    }

    // Declared after the early returns, so these panel flags are only created once the main layout
    // is reached.
    var showSettingsPanel by remember { mutableStateOf(false) }
    var showSpeedPanel by remember { mutableStateOf(false) }

    // 主播放层：左右滑动切句
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(currentIndex) {
                // pointerInput is keyed on currentIndex, so the detector restarts with a fresh
                // dragTotal after each segment change.
                var dragTotal = 0f
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (abs(dragTotal) > viewConfiguration.touchSlop) {
                            // A net drag beyond touch slop triggers auto-play and a segment
                            // change. A negative total (finger moving left) goes to the next
                            // segment, and a positive total goes to the previous one. For example,
                            // -120 px with an 8 px slop selects the next segment.
                            shouldAutoPlayOnSegmentChange = true
                            if (dragTotal < 0) viewModel.nextSegment() else viewModel.previousSegment()
                        }
                        dragTotal = 0f
                    },
                    onDragCancel = { dragTotal = 0f }
                ) { _, dragAmount ->
                    dragTotal += dragAmount
                }
            }
    ) {
        // Created only after the entry delay. With detachPlayerOnExit set, both the factory and
        // the update leave the PlayerView without a player.
        if (landscapeVideoReady) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        player = if (detachPlayerOnExit) null else exoPlayerOriginal
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    view.player = if (detachPlayerOnExit) null else exoPlayerOriginal
                }
            )
        }
        // 纯音频素材时显示本句配图
        if (hasVideoTrack == false) {
            // Passes "_" in place of a blank material id. The illustration Uri is null when the
            // segment has no stored image.
            StableIllustrationAsyncImage(
                currentIllustrationUri,
                Modifier.fillMaxSize(),
                "当前句配图",
                ContentScale.Fit,
                if (materialPublicId.isBlank()) "_" else materialPublicId,
                false
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = requestExit,
                modifier = Modifier
                    .size(44.dp)
                    .onGloballyPositioned {
                        followAlongCoachRects = followAlongCoachRects.copy(back = it.boundsInWindow())
                    }
            ) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            if (activeSegment != null) {
                // Toggles the proficiency mark by sending the negation of the segment's current
                // isNotProficient value.
                FavoriteStarButton(
                    activeSegment.isNotProficient,
                    { viewModel.toggleProficient(activeSegment.id, !activeSegment.isNotProficient) },
                    Modifier
                        .size(40.dp)
                        .background(AppVisualTokens.videoOverlaySecondaryCircle, CircleShape),
                    true
                )
            }
            // Shows the current speed string and opens the speed panel. The settings button next
            // to it opens the subtitle and loop panel.
            Surface(
                modifier = Modifier
                    .height(AppVisualTokens.videoOverlaySpeedPillHeight)
                    .clickable { showSpeedPanel = true },
                shape = RoundedCornerShape(AppVisualTokens.videoOverlaySpeedPillCornerRadius),
                color = AppVisualTokens.videoOverlaySpeedPillBackground
            ) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "倍速 ${settings.speed}×",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            IconButton(
                onClick = { showSettingsPanel = true },
                modifier = Modifier.size(44.dp)
            ) {
                Icon(Icons.Filled.Settings, contentDescription = "设置", tint = Color.White)
            }
            // 投屏前先确认局域网内有可达的电视端
            IconButton(
                onClick = {
                    // Toasts after the background probe: back on the main thread.
                    scope.launch(Dispatchers.Main) {
                        // The probe runs inside a coroutine on the main dispatcher, and the scan
                        // switches to IO. Each tap launches its own probe.
                        if (hasReachableTvReceiverInFollowAlong(context, 18080)) {
                            // The duration in seconds is integer-divided by 60, so 150 s gives 2,
                            // and a missing duration gives 0.
                            onEnterTvCast((uiState.material?.durationSec ?: 0) / 60, currentIndex, TvCastSource.FOLLOW_ALONG)
                        } else {
                            context.toastCenter("未发现电视端，请确认电视已打开应用并在同一局域网")
                        }
                    }
                },
                modifier = Modifier
                    .size(44.dp)
                    .onGloballyPositioned {
                        followAlongCoachRects = followAlongCoachRects.copy(tv = it.boundsInWindow())
                    },
                content = FollowAlongTvCastIcon.content
            )
        }

        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 原音与我的录音波形对照
            SegmentWaveformView(
                waveformPeakResult,
                activeSegment,
                currentPositionSec,
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .semantics { contentDescription = "原音波形" }
            )
            // The segment duration is floored at 0.01 s, so a zero-length segment still gives a
            // positive divisor.
            RecordingComparisonView(
                isRecording = isRecording,
                liveAmplitudes = recordingAmplitudes,
                alignedRecording = alignedRecording,
                rawRecording = userRecordingPeakResult,
                originalSegmentDurationSec = activeSegment?.let { (it.endSec - it.startSec).coerceAtLeast(0.01) },
                playbackPositionSec = userRecordingPlayPositionSec,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .semantics { contentDescription = "我的录音波形" }
            )
            // The PrevNext coach step highlights this whole bottom row, not a single button.
            Row(
                Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        followAlongCoachRects = followAlongCoachRects.copy(prevNext = it.boundsInWindow())
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(
                        onClick = {
                            shouldAutoPlayOnSegmentChange = true
                            viewModel.previousSegment()
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .background(AppVisualTokens.videoOverlaySecondaryCircle, CircleShape)
                    ) {
                        Icon(Icons.Filled.SkipPrevious, contentDescription = "上一句", tint = Color.White)
                    }
                    // The button stays clickable while recording, but it is dimmed and its onClick
                    // does nothing.
                    val canPlayOriginalLandscape = !isRecording
                    FilledIconButton(
                        onClick = {
                            if (canPlayOriginalLandscape) {
                                // Every play restarts from the segment start. The end watcher
                                // above pauses it at the segment end.
                                exoPlayerOriginal.seekTo(activeSegmentStartMs ?: 0L)
                                exoPlayerOriginal.play()
                            }
                        },
                        modifier = Modifier
                            .size(52.dp)
                            .onGloballyPositioned {
                                followAlongCoachRects = followAlongCoachRects.copy(original = it.boundsInWindow())
                            },
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = if (canPlayOriginalLandscape) {
                                AppVisualTokens.videoOverlaySecondaryCircle
                            } else {
                                AppVisualTokens.videoOverlaySecondaryCircle.copy(alpha = 0.65f)
                            },
                            contentColor = if (canPlayOriginalLandscape) Color.White else Color.White.copy(alpha = 0.5f)
                        )
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = "播放原声")
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Starting a recording needs permission and both players idle. Stopping is
                    // always allowed, because the isRecording branch is checked first.
                    val canStartRecordLandscape =
                        hasRecordPermission.value && !isPlayingUserRecording && !isPlayingOriginal
                    FilledIconButton(
                        onClick = {
                            if (isRecording) {
                                // The stop time is taken before stop(), and the duration is
                                // truncated to whole seconds. For example, a start at 1000 and a
                                // stop at 4700 give 3 s.
                                val stopAtMs = System.currentTimeMillis()
                                try {
                                    recorder?.stop()
                                    recorder?.release()
                                    recorder = null
                                    val durationSec = recordingStartTimeMs?.let {
                                        ((stopAtMs - it).coerceAtLeast(0L) / 1000).toInt()
                                    } ?: 0
                                    // The file is saved only when stop and release succeed. On an
                                    // exception, the take is discarded with a toast. isRecording
                                    // is cleared on both paths.
                                    recordingFilePath?.let { viewModel.saveUserRecording(currentIndex, it, durationSec) }
                                } catch (e: Exception) {
                                    recorder?.release()
                                    recorder = null
                                    Log.w("FollowAlong", "stop recording failed", e)
                                    context.toastCenter("录音保存失败，请重试")
                                }
                                isRecording = false
                            } else if (canStartRecordLandscape) {
                                // The file name combines the material id, the segment id (0 when
                                // there is none) and the current time, so each take is a new file
                                // in the cache directory.
                                val dir = File(context.cacheDir, "follow_along")
                                dir.mkdirs()
                                val file = File(
                                    dir,
                                    "rec_${materialPublicId}_${activeSegment?.id ?: 0L}_${System.currentTimeMillis()}.m4a"
                                )
                                recordingFilePath = file.absolutePath
                                // The start time is taken before prepare and start, so the saved
                                // duration includes the recorder setup time.
                                recordingStartTimeMs = System.currentTimeMillis()
                                try {
                                    // The recorder is stored before configuration, so the catch
                                    // can release it if prepare or start throws. Output is AAC in
                                    // MPEG-4 at 44.1 kHz, mono, 128 kbps.
                                    MediaRecorder(context).also { recorder = it }.apply {
                                        setAudioSource(MediaRecorder.AudioSource.MIC)
                                        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                        setAudioSamplingRate(44100)
                                        setAudioEncodingBitRate(128000)
                                        setAudioChannels(1)
                                        setOutputFile(file.absolutePath)
                                        prepare()
                                        start()
                                    }
                                    // Set only after start succeeds. This flip starts the
                                    // amplitude sampling effect.
                                    isRecording = true
                                } catch (e: Exception) {
                                    // A failed setup resets the recorder and path state and leaves
                                    // isRecording false.
                                    recorder?.release()
                                    recorder = null
                                    recordingFilePath = null
                                }
                            }
                        },
                        modifier = Modifier
                            .size(52.dp)
                            .onGloballyPositioned {
                                followAlongCoachRects = followAlongCoachRects.copy(record = it.boundsInWindow())
                            },
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = if (isRecording) {
                                MaterialTheme.colorScheme.error
                            } else if (canStartRecordLandscape) {
                                AppVisualTokens.videoOverlaySecondaryCircle
                            } else {
                                AppVisualTokens.videoOverlaySecondaryCircle.copy(alpha = 0.65f)
                            },
                            contentColor = if (!canStartRecordLandscape && !isRecording) {
                                Color.White.copy(alpha = 0.5f)
                            } else {
                                Color.White
                            }
                        )
                    ) {
                        Icon(
                            if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                            contentDescription = if (isRecording) "停止录音" else "录音",
                            modifier = Modifier.size(28.dp)
                        )
                    }
                    // Each tap sets and prepares the file again, so playback always starts from
                    // the beginning of the recording.
                    val canPlayRecordingLandscape = userPath != null && !isRecording
                    FilledIconButton(
                        onClick = {
                            if (canPlayRecordingLandscape && userPath != null) {
                                exoPlayerUser.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(userPath))))
                                exoPlayerUser.prepare()
                                exoPlayerUser.play()
                            }
                        },
                        modifier = Modifier
                            .size(52.dp)
                            .onGloballyPositioned {
                                followAlongCoachRects = followAlongCoachRects.copy(playMine = it.boundsInWindow())
                            },
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = if (canPlayRecordingLandscape) {
                                AppVisualTokens.videoOverlaySecondaryCircle
                            } else {
                                AppVisualTokens.videoOverlaySecondaryCircle.copy(alpha = 0.65f)
                            },
                            contentColor = if (!canPlayRecordingLandscape) Color.White.copy(alpha = 0.5f) else Color.White
                        )
                    ) {
                        Icon(Icons.Filled.RecordVoiceOver, contentDescription = "播放我的录音")
                    }
                    // 文字显示模式：0 字幕，1 翻译，2 字幕和翻译，3 隐藏
                    IconButton(
                        onClick = {
                            textDisplayMode = (textDisplayMode + 1) % 4
                            viewModel.setTextMode(if (textDisplayMode == 3) "hide" else "show")
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .background(AppVisualTokens.videoOverlaySecondaryCircle, CircleShape)
                    ) {
                        // onClick advances the mode as (mode + 1) % 4, so 3 wraps to 0, and the
                        // view model is told "show". Going from 2 to 3 sends "hide". The icon and
                        // label below follow the new mode.
                        val icon = when (textDisplayMode) {
                            0 -> Icons.Outlined.ClosedCaption
                            1 -> Icons.Outlined.Translate
                            2 -> Icons.Outlined.Article
                            else -> Icons.Outlined.VisibilityOff
                        }
                        val label = when (textDisplayMode) {
                            0 -> "只显示字幕"
                            1 -> "只显示翻译"
                            2 -> "字幕和翻译"
                            else -> "隐藏文字"
                        }
                        Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp), tint = Color.White)
                    }
                    IconButton(
                        onClick = {
                            shouldAutoPlayOnSegmentChange = true
                            viewModel.nextSegment()
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .background(AppVisualTokens.videoOverlaySecondaryCircle, CircleShape)
                    ) {
                        Icon(Icons.Filled.SkipNext, contentDescription = "下一句", tint = Color.White)
                    }
                }
            }
        }

        if (segments.isNotEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color.Black.copy(alpha = 0.6f)
                    ) {
                        // The counter is one-based, so index 0 of 12 is shown as 1 / 12.
                        Text(
                            "第 ${currentIndex + 1} / ${segments.size} 句",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }

        // Mode 3 hides everything. A blank or missing translation removes the translation line, so
        // mode 1 without a translation draws nothing and mode 2 shows only the segment text.
        if (textDisplayMode != 3 && activeSegment != null) {
            val showLine = textDisplayMode == 0 || textDisplayMode == 2
            val showTrans = (textDisplayMode == 1 || textDisplayMode == 2) && !activeExplanation.isNullOrBlank()
            if (showLine || showTrans) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 10.dp)
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = Color.Black.copy(alpha = 0.6f)
                        ) {
                            Column(
                                Modifier
                                    .widthIn(max = 320.dp)
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                if (showLine) {
                                    MarqueeText(
                                        activeSegment.text,
                                        Modifier.fillMaxWidth(),
                                        MaterialTheme.typography.titleMedium,
                                        Color.White,
                                        TextAlign.Center,
                                        320.dp
                                    )
                                }
                                if (showTrans) {
                                    // The gap is added only when both lines are shown.
                                    if (textDisplayMode == 2) {
                                        Spacer(Modifier.height(6.dp))
                                    }
                                    MarqueeText(
                                        activeExplanation ?: "",
                                        Modifier.fillMaxWidth(),
                                        MaterialTheme.typography.bodyMedium,
                                        Color.White.copy(alpha = 0.95f),
                                        TextAlign.Center,
                                        320.dp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Hidden while either panel is open and drawn above the other children via zIndex. The
        // previous callback stops at step 0.
        if (showFollowAlongCoachIntro && followAlongCoachStepKeys.isNotEmpty() && !showSettingsPanel && !showSpeedPanel) {
            FollowAlongCoachOverlay(
                followAlongCoachStepKeys,
                followAlongCoachStepIndex,
                followAlongCoachRects,
                { followAlongCoachStepIndex = (followAlongCoachStepIndex - 1).coerceAtLeast(0) },
                { followAlongCoachStepIndex += 1 },
                { scope.launch { dismissFollowAlongCoachIntro() } },
                Modifier
                    .fillMaxSize()
                    .zIndex(40f)
            )
        }

        if (showSettingsPanel) {
            SlidePanelOverlay({ showSettingsPanel = false }) {
                // The panel gets the view model's text mode and loop mode, whether any segments
                // exist, and whether any segment is flagged isNotProficient.
                SubtitleSettingsPanelContent(
                    settings.textMode,
                    { viewModel.setTextMode(it) },
                    settings.loopMode,
                    segments.isNotEmpty(),
                    segments.any { it.isNotProficient },
                    { viewModel.setLoopMode(it) },
                    { showSettingsPanel = false },
                    false
                )
            }
        }

        if (showSpeedPanel) {
            SlidePanelOverlay({ showSpeedPanel = false }) {
                SpeedPanelContent(
                    settings.speed,
                    { viewModel.setSpeed(it) },
                    { showSpeedPanel = false }
                )
            }
        }
    }
}

/**
 * Hides both status and navigation bars. With swipe behaviour, a swipe shows them only temporarily
 * before they hide again.
 */
private fun enforceImmersive(activity: Activity) {
    val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
    controller.hide(WindowInsetsCompat.Type.systemBars())
    controller.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
}

/**
 * Draws the original audio for one segment. It slices the material's peaks by time, normalises
 * them to the segment's loudest peak, resamples them to a bar count derived from the duration, and
 * places the playhead at currentPositionSec relative to the segment start.
 */
@Composable
private fun SegmentWaveformView(
    result: WaveformPeakResult?,
    segment: Segment?,
    currentPositionSec: Double = 0.0,
    modifier: Modifier = Modifier
) {

    val playedColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
    val unplayedColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    val dividerColor = MaterialTheme.colorScheme.onSurface
    val density = LocalDensity.current
    val dividerThickness = with(density) { 1.dp.toPx() }
    val barWidthRatio = 0.4f
    // A fixed background colour, not taken from the theme.
    Surface(modifier = modifier, color = Color(0xFFF0F4F8)) {
        // Missing peaks, no segment or a non-positive duration show a text placeholder instead of
        // bars.
        if (result == null || segment == null || result.durationSec <= 0) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val emptyColor = MaterialTheme.colorScheme.onSurfaceVariant
                Text("暂无波形", color = emptyColor, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            val peaks = result.peaks
            val duration = result.durationSec
            val startSec = segment.startSec.coerceIn(0.0, duration)
            val endSec = segment.endSec.coerceIn(0.0, duration)
            val segDuration = (endSec - startSec).coerceAtLeast(0.01)
            // Indices scale time to the peak array, and the slice is inclusive of both ends. For
            // example, 1000 peaks over 100 s with a segment from 12.5 to 15 s take indices 125
            // through 150, which is 26 peaks.
            val startIdx = (startSec / duration * peaks.size).toInt().coerceIn(0, peaks.size - 1)
            val endIdx = (endSec / duration * peaks.size).toInt().coerceIn(0, peaks.size - 1)
            val segmentPeaks = if (endIdx > startIdx) {
                peaks.slice(startIdx..endIdx).toFloatArray()
            } else {
                FloatArray(0)
            }
            val segmentMax = segmentPeaks.maxOrNull()
            // Normalising to the loudest peak in the segment lets quiet segments fill the height.
            // An empty slice uses 1, and a tiny maximum is floored at 0.001.
            val segmentScaleMax = segmentMax?.coerceAtLeast(0.001f) ?: 1f
            val segmentPeaksNormalized = segmentPeaks.map { (it / segmentScaleMax).coerceIn(0f, 1f) }.toFloatArray()
            // A segment counts as flat unless some normalised peak reaches 1%. Flat segments are
            // drawn as a single centre line.
            val segmentHasEnoughAmplitude = segmentScaleMax > 0.001f &&
                segmentPeaksNormalized.any { it >= 0.01f }
            // 100 bars per second, clamped to 60–250. For example, 2.5 s gives 250, 4 s is capped
            // at 250 and 0.3 s is raised to 60.
            val resampleCount = (100 * segDuration).toInt().coerceIn(60, 250)
            val sourcePeaks = segmentPeaksNormalized
            val resampledPeaks = resamplePeaksToTarget(sourcePeaks, resampleCount)
            val peaksCount = resampledPeaks.size.coerceAtLeast(1)
            // Before the segment start, the playhead sits at the left edge; past the end, it sits
            // at the right edge.
            val positionInSegment = (currentPositionSec - startSec).coerceIn(0.0, segDuration)
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 6.dp),
                onDraw = SegmentWaveformDraw(
                    peaksCount = peaksCount,
                    barWidthRatio = barWidthRatio,
                    segmentHasEnoughAmplitude = segmentHasEnoughAmplitude,
                    resampledPeaks = resampledPeaks,
                    extraTopOffset = 0.28,
                    segDuration = segDuration,
                    positionInSegment = positionInSegment,
                    playedColor = playedColor,
                    unplayedColor = unplayedColor,
                    dividerColor = dividerColor,
                    dividerThickness = dividerThickness
                )
            )
        }
    }
}

/** Draws the segment's bars, coloured as played up to [positionInSegment], and a divider there. */
private fun SegmentWaveformDraw(
    peaksCount: Int,
    barWidthRatio: Float,
    segmentHasEnoughAmplitude: Boolean,
    resampledPeaks: FloatArray,
    extraTopOffset: Double,
    segDuration: Double,
    positionInSegment: Double,
    playedColor: Color,
    unplayedColor: Color,
    dividerColor: Color,
    dividerThickness: Float
): DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    val centerY = h / 2f
    val slotW = w / peaksCount
    val barW = (barWidthRatio * slotW).coerceAtLeast(0.6f)
    val splitX = (positionInSegment / segDuration).coerceIn(0.0, 1.0).toFloat() * w
    if (segmentHasEnoughAmplitude) {
        // Each bar is centred in its slot and is 40% of the slot width, at least 0.6 px. The part
        // above the centre is stretched by extraTopOffset and capped at centerY. For example, with
        // a height of 40 px and a level of 0.5, the bar extends 10 px below the centre and 12.8 px
        // above it.
        for (index in 0 until peaksCount) {
            val level = if (index < resampledPeaks.size) resampledPeaks[index] else 0f
            val centerX = (index + 0.5f) * slotW
            val barColor = if (centerX < splitX) playedColor else unplayedColor
            val below = level * centerY
            val above = (below * (1f + extraTopOffset.toFloat())).coerceAtMost(centerY)
            // Bars shorter than 1 px in total are not drawn.
            if (above + below < 1f) continue
            drawRect(
                color = barColor,
                topLeft = Offset(centerX - barW / 2f, centerY - above),
                size = Size(barW, above + below)
            )
        }
    } else {
        // For a flat segment, a single line across the centre replaces the bars. The playhead
        // divider is drawn in both cases.
        drawLine(unplayedColor, Offset(0f, centerY), Offset(w, centerY), dividerThickness)
    }
    drawLine(dividerColor, Offset(splitX, 0f), Offset(splitX, h), dividerThickness)
}

/** Spreads the recording's peaks evenly over [targetCount] bars by nearest-index lookup. */
private fun resampleRecordingToOriginalTimeline(
    source: FloatArray,
    targetCount: Int,
    recordingDurationSec: Double,
    originalSegmentDurationSec: Double
): FloatArray {
    // An empty source gives targetCount zeros, with at least one entry.
    if (source.isEmpty()) return FloatArray(targetCount.coerceAtLeast(1)) { 0f }
    // A non-positive target returns the source array itself.
    if (targetCount <= 0) return source

    val resampledTime = FloatArray(targetCount)
    // Maps each output index evenly over the source. For example, 10 source peaks and 4 targets
    // read indices 0, 3, 6 and 9.
    val invMax = (targetCount - 1).toFloat().coerceAtLeast(1f)
    for (i in 0 until targetCount) {
        val normalizedTimeline = (i / invMax).coerceIn(0f, 1f)
        val sourceIdx = (normalizedTimeline * (source.size - 1))
            .toInt()
            .coerceIn(0, source.lastIndex)
        resampledTime[i] = source[sourceIdx]
    }
    return resampledTime
}

/** Downsamples by taking each bucket's maximum; upsamples by nearest-index lookup. */
private fun resamplePeaksToTarget(source: FloatArray, targetCount: Int): FloatArray {
    // An empty source gives zeros, the same as the recording resampler.
    if (source.isEmpty()) return FloatArray(targetCount.coerceAtLeast(1)) { 0f }
    // When the sizes already match, the same array instance is returned, not a copy.
    if (source.size == targetCount) return source
    val out = FloatArray(targetCount)
    // Downsampling keeps each bucket's maximum, so short spikes survive. For example, 10 peaks
    // into 4 bars use the buckets [0,2), [2,5), [5,7) and [7,10).
    if (source.size >= targetCount) {
        for (i in 0 until targetCount) {
            val startIdx = (i.toFloat() / targetCount * source.size).toInt().coerceIn(0, source.size - 1)
            val endIdx = ((i + 1).toFloat() / targetCount * source.size).toInt().coerceIn(0, source.size)
            out[i] = if (endIdx <= startIdx) source[startIdx] else (startIdx until endIdx).maxOf { source[it] }
        }
    } else {
        // Upsampling repeats the nearest lower source index. For example, 3 peaks stretched to 5
        // bars read indices 0, 0, 1, 1 and 2.
        val invMax = (targetCount - 1).coerceAtLeast(1).toFloat()
        for (i in 0 until targetCount) {
            val normalized = i.toFloat() / invMax
            val sourceIdx = (normalized * (source.size - 1)).toInt().coerceIn(0, source.size - 1)
            out[i] = source[sourceIdx]
        }
    }
    return out
}

/**
 * Builds its own orchestrator rather than using the remembered one. It passes TvHealthProbe and a
 * scan callback that reports true when the subnet scan finds any receiver.
 */
private suspend fun hasReachableTvReceiverInFollowAlong(context: Context, port: Int): Boolean {
    val appContext = context.applicationContext
    return CastConnectOrchestrator(appContext).hasReachableReceiver(
        port = port,
        probeHealth = TvHealthProbe,
        scanAny = { wakePort -> scanTvReceiversInFollowAlong(appContext, wakePort).isNotEmpty() },
    )
}

/**
 * Reads the Wi-Fi IPv4 address from WifiManager. The value 0 means no address is available, so the
 * result is an empty list.
 */
internal suspend fun scanTvReceiversInFollowAlong(context: Context, port: Int): List<String> = withContext(Dispatchers.IO) {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    val ipInt = wifiManager?.connectionInfo?.ipAddress ?: 0
    if (ipInt == 0) return@withContext emptyList()

    val ip = Formatter.formatIpAddress(ipInt)
    val parts = ip.split(".")
    if (parts.size != 4) return@withContext emptyList()

    // Keeps the first three octets, so an address a.b.c.d scans the a.b.c. prefix. The scan covers
    // only that /24 range.
    val prefix = "${parts[0]}.${parts[1]}.${parts[2]}."
    val scanStartMs = SystemClock.elapsedRealtime()
    // A semaphore with 48 permits is handed to scanTvAddresses. The deferred results are awaited
    // together and null entries are dropped.
    val concurrentLimit = Semaphore(48)
    val found = coroutineScope { scanTvAddresses(prefix, concurrentLimit, port) }
        .awaitAll()
        .filterNotNull()
    // Logs the number found and the elapsed time measured on the monotonic clock.
    Log.i(
        "TvCastScan",
        "followAlong precheck scan done: found=${found.size}, spentMs=${SystemClock.elapsedRealtime() - scanStartMs}"
    )
    found
}

/**
 * Sends a GET to /health on the given address, with 280 ms connect and read timeouts and redirects
 * not followed. Any 2xx status returns true. Any exception, such as a timeout, a refused
 * connection or a bad address, returns false.
 */
internal fun probeTvHealthInFollowAlong(ip: String, port: Int): Boolean {
    return try {
        val url = URL("http://$ip:$port/health")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 280
            readTimeout = 280
            requestMethod = "GET"
            instanceFollowRedirects = false
        }
        // Reading responseCode performs the request. The connection is closed after the code is
        // read.
        val code = conn.responseCode
        conn.disconnect()
        code in 200..299
    } catch (_: Exception) {
        false
    }
}

/**
 * 对齐后的录音波形展示：
 * - 录音中：红色实时波形
 * - 录音完成：已裁剪的录音波形 + 进度条
 */
@Composable
private fun RecordingComparisonView(
    isRecording: Boolean,
    liveAmplitudes: List<Int>,
    alignedRecording: AlignedRecordingResult?,
    rawRecording: WaveformPeakResult?,
    originalSegmentDurationSec: Double? = null,
    playbackPositionSec: Double = 0.0,
    modifier: Modifier = Modifier
) {
    val recordColor = MaterialTheme.colorScheme.error
    Surface(
        modifier = modifier,
        color = Color.Transparent
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 0.dp, vertical = 6.dp)
        ) {
            // Live recording takes precedence. Otherwise the aligned result is used, then the raw
            // peaks. With none of these, the row stays empty.
            when {
                isRecording -> {
                    // 录音中：红色实时波形
                    LiveRecordingWaveform(
                        amplitudes = liveAmplitudes,
                        recordColor = recordColor
                    )

                    // 录音中中央标记
                    if (liveAmplitudes.isEmpty()) {
                        Text(
                            text = "正在录音...",
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                alignedRecording != null || (rawRecording != null && rawRecording.peaks.isNotEmpty()) -> {
                    // 录音完成：已裁剪的录音波形（无对齐结果时用原始波形）
                    val peaks = alignedRecording?.trimmedPeaks ?: rawRecording!!.peaks
                    val duration = alignedRecording?.effectiveDurationSec ?: rawRecording!!.durationSec
                    // Raw recordings have no trimmed lead-in, so the playback position maps
                    // straight onto the bars.
                    val trimStart = alignedRecording?.trimStartSec ?: 0.0
                    ExistingRecordingWaveform(
                        peaks = peaks,
                        recordingDurationSec = duration,
                        originalSegmentDurationSec = originalSegmentDurationSec,
                        trimStartSec = trimStart,
                        playbackPositionSec = playbackPositionSec,
                        recordColor = recordColor
                    )
                }
            }
        }
    }
}

/**
 * A full-level bar reaches 1.1 times half the canvas height on each side of the centre.
 */
private val EXISTING_RECORDING_WAVE_HEIGHT_RATIO: Float = 1.1f

/**
 * Bars shorter than this many pixels are skipped.
 */
private val EXISTING_RECORDING_WAVE_MIN_BAR_PX: Float = 0.5f

/**
 * Draws the samples taken while recording, mirrored around the centre line. Fewer samples give
 * wider slots, so the row always spans the full width.
 */
@Composable
private fun LiveRecordingWaveform(amplitudes: List<Int>, recordColor: Color) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val centerY = h / 2f
        val maxH = h * 0.40f
        // Only the latest 400 samples are kept on screen. At one sample every 50 ms, that is the
        // last 20 s.
        val toShow = amplitudes.takeLast(400)
        val barW = w / toShow.size.coerceAtLeast(1)
        val gap = barW * 0.5f
        // Each bar is half its slot wide, kept between 0.4 px and 92% of the slot. For example,
        // 400 px with 100 samples gives 4 px slots and 2 px bars.
        val effectiveBarW = gap.coerceAtLeast(0.4f).coerceAtMost(barW * 0.92f)
        toShow.forEachIndexed { index, amp ->
            val normalized = (amp.toFloat() / Short.MAX_VALUE.toFloat()).coerceIn(0f, 1f)
            // Amplitudes are scaled against the 16-bit maximum, and the result is drawn both above
            // and below the centre. For example, 8191 on a 44 px canvas gives a normalised level
            // of about 0.25 and about 4.4 px on each side.
            val barH = (normalized * maxH).coerceAtLeast(if (normalized > 0f) 1f else 0f)
            if (barH < 0.5f) return@forEachIndexed
            val x = (index + 0.5f) / toShow.size.coerceAtLeast(1) * w
            val half = effectiveBarW / 2f
            val left = (x - half).coerceAtLeast(0f)
            val right = (x + half).coerceAtMost(w)
            val cw = right - left
            drawRect(
                color = recordColor,
                topLeft = Offset(left, centerY - barH),
                size = Size(cw, barH)
            )
            drawRect(
                color = recordColor,
                topLeft = Offset(left, centerY),
                size = Size(cw, barH)
            )
        }
    }
}

/**
 * Follow-along recording waveform aligned to the **original segment timeline** (X = segment time, seconds).
 * Recording occupies the left [recordingDurationSec / originalSegmentDurationSec] of the bar row; the rest is blank.
 * After save, trims map via [trimStartSec]; playback progress still uses full-file [playbackPositionSec].
 */
@Composable
private fun ExistingRecordingWaveform(
    peaks: FloatArray,
    recordingDurationSec: Double,
    originalSegmentDurationSec: Double? = null,
    trimStartSec: Double = 0.0,
    playbackPositionSec: Double = 0.0,
    recordColor: Color
) {
    // The bar count follows the original segment duration when it is known, and the recording's
    // own duration otherwise.
    val layoutDurationSec = originalSegmentDurationSec ?: recordingDurationSec
    // Uses the same rule as SegmentWaveformView, 100 bars per second clamped to 60–250, so the two
    // rows use equal bar counts for the same duration.
    val fineCount = (layoutDurationSec * 100).toInt().coerceIn(60, 250)
    val clamped = FloatArray(peaks.size) { peaks[it].coerceIn(0f, 1f) }
    // With a segment duration, the whole recording is stretched across fineCount bars by
    // nearest-index lookup. Without one, it goes through the bucket-maximum or nearest-index
    // resampler.
    val displayPeaks =
        if (originalSegmentDurationSec != null && originalSegmentDurationSec > 0.0) {
            resampleRecordingToOriginalTimeline(
                source = clamped,
                targetCount = fineCount,
                recordingDurationSec = recordingDurationSec,
                originalSegmentDurationSec = originalSegmentDurationSec
            )
        } else {
            resamplePeaksToTarget(clamped, fineCount)
        }
    val n = displayPeaks.size.coerceAtLeast(1)
    val idleColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    val lineColor = MaterialTheme.colorScheme.onSurface
    val lineWidthPx = with(LocalDensity.current) { 1.dp.toPx() }
    val totalSec = recordingDurationSec.coerceAtLeast(0.01)
    // The player reports positions in the full file, so the trimmed lead-in is subtracted. For
    // example, with trimStart 0.4 s, a position of 1.0 s and a total of 2.0 s, the split is at 0.6
    // s.
    val splitSec = (playbackPositionSec - trimStartSec).coerceAtLeast(0.0).coerceIn(0.0, totalSec)
    val denom = (n - 1).toFloat().coerceAtLeast(1f)
    // With a segment duration, the line sits at the split's share of the recording. With the split
    // at 0.6 s of 2.0 s, the line is drawn at 30% of the width.
    val linePixelRatio =
        if (originalSegmentDurationSec != null) {
            (splitSec / totalSec)
        } else {
            splitSec / layoutDurationSec.coerceAtLeast(0.01)
        }
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val centerY = h / 2f
        val barW = 0.4f * (w / n)
        // Bars are 40% of the slot width, at least 0.6 px and at most 90% of the slot.
        val clampedBarW = barW.coerceAtLeast(0.6f).coerceAtMost(0.9f * (w / n))
        for (index in 0 until n) {
            // Each bar's time spreads the recording evenly from the first bar to the last. Bars
            // before the split are coloured as played.
            val barTime = (index.toFloat() / denom).coerceIn(0f, 1f) * totalSec
            val barColor = if (barTime < splitSec) recordColor else idleColor
            val rawLevel = if (index < displayPeaks.size) displayPeaks[index] else 0f
            // Soft curve so quiet passages stay visible while loud ones still stand out.
            val s = (0.3f * rawLevel + 0.7f * (rawLevel * rawLevel)).coerceIn(0f, 1f)
            // The curve keeps quiet parts visible. A level of 0.5 becomes 0.325 and a level of 0.1
            // becomes 0.037, before scaling by half the height and the ratio.
            var barH = s * (h / 2f) * EXISTING_RECORDING_WAVE_HEIGHT_RATIO
            // Any level above 1% is drawn at least 1 px tall.
            if (barH < 1f && rawLevel > 0.01f) barH = 1f
            if (barH < EXISTING_RECORDING_WAVE_MIN_BAR_PX) continue
            val centerX = (index + 0.5f) * (w / n)
            val half = clampedBarW / 2f
            val left = (centerX - half).coerceAtLeast(0f)
            val right = (centerX + half).coerceAtMost(w)
            val cw = right - left
            drawRect(
                color = barColor,
                topLeft = Offset(left, centerY - barH),
                size = Size(cw, barH)
            )
            drawRect(
                color = barColor,
                topLeft = Offset(left, centerY),
                size = Size(cw, barH)
            )
        }
        // The playback line is clamped to the canvas, so positions past the end sit on the right
        // edge.
        val splitX = (linePixelRatio.coerceIn(0.0, 1.0) * w).toFloat()
        drawLine(
            color = lineColor,
            start = Offset(splitX, 0f),
            end = Offset(splitX, h),
            strokeWidth = lineWidthPx
        )
    }
}

// Small helpers that read and write the Compose state holders used by the follow-along screen.

private fun readBoolean4(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCoachLayoutRects7(state: MutableState<FollowAlongCoachLayoutRects>): FollowAlongCoachLayoutRects {
    return state.value
}

private fun readCoachStepKeys10(state: MutableState<List<FollowAlongCoachStepKey>>): List<FollowAlongCoachStepKey> {
    return state.value
}

private fun readInt13(state: MutableIntState): Int {
    return state.intValue
}

internal fun readBoolean16(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean19(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBoolean22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean25(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readUriMap34(state: MutableState<Map<Long, Uri>>): Map<Long, Uri> {
    return state.value
}

private fun readBoolean37(state: MutableState<Boolean?>): Boolean? {
    return state.value
}

internal fun readBoolean42(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBoolean43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean45(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString48(state: MutableState<String?>): String? {
    return state.value
}

private fun readLong51(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readRecorder54(state: MutableState<MediaRecorder?>): MediaRecorder? {
    return state.value
}

private fun readBoolean58(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBoolean59(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLong61(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readLong64(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readPeaks67(state: MutableState<WaveformPeakResult?>): WaveformPeakResult? {
    return state.value
}

private fun readPeaks70(state: MutableState<WaveformPeakResult?>): WaveformPeakResult? {
    return state.value
}

private fun readInt74(state: MutableIntState): Int {
    return state.intValue
}

private fun readDouble77(state: MutableState<Double>): Double {
    return state.value
}

private fun writeDouble78(state: MutableState<Double>, value: Double) {
    state.value = value
}

private fun readDouble80(state: MutableState<Double>): Double {
    return state.value
}

private fun writeDouble81(state: MutableState<Double>, value: Double) {
    state.value = value
}

private fun readBoolean83(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBoolean84(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFloat86(state: MutableState<Float?>): Float? {
    return state.value
}
