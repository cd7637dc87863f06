/*
 * Top-level helpers for the TV cast screen, each working on MutableStates owned by the screen. The
 * connect flow pairs when needed, can preload, initialises the TV session, syncs subtitles and
 * mute, and then sets the position anchor, which is a millisecond position plus the
 * elapsedRealtime when it was taken. playSegmentOneShot, snapshotTvPosition and monitorTvPlayback
 * all rewrite that anchor and the lastTvIsPlaying flag, so the most recent writer wins. The file
 * also holds the LAN scan and health probe, a composable for the PIN and scan button, and wrappers
 * for stopping, dubbing, going back and immersive mode.
 */
package com.norvotia.followread.ui.cast

import android.app.Activity
import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** The cast screen's state for the dubbing recorder and the TV position, read and written through its MutableStates. */
internal class CastControlPanel(
    val context: Context,
    val materialPublicId: String,
    val session: TvCastSession,
    dubbingNextStartPositionMsState: MutableState<Long?>,
    tvRemotePositionAnchorMsState: MutableState<Long>,
    dubbingRecordingFilePathState: MutableState<String?>,
    dubbingRecordingStartPositionMsState: MutableState<Long?>,
    dubbingRecordingDurationMsState: MutableState<Long>,
    dubbingRecordingStartTimeMsState: MutableState<Long?>,
    isFollowAlongRecordingState: MutableState<Boolean>,
    castStatusState: MutableState<String>,
    lastTvIsPlayingState: MutableState<Boolean?>,
    followAlongRecorderState: MutableState<MediaRecorder?>,
    val totalMsInit: Long = 0L,
    tvRemotePositionAnchorAtElapsedState: MutableState<Long> = mutableStateOf(0L),
) {
    /**
     * Each property is delegated to the MutableState passed in, so reads and writes go straight to
     * state the caller shares and trigger recomposition there.
     */
    var dubbingNextStartPositionMs by dubbingNextStartPositionMsState
    var tvRemotePositionAnchorMs by tvRemotePositionAnchorMsState
    /**
     * When the caller passes no state, as startFollowAlongRecording does, this delegates to a
     * state owned by this instance alone.
     */
    var tvRemotePositionAnchorAtElapsed by tvRemotePositionAnchorAtElapsedState
    var dubbingRecordingFilePath by dubbingRecordingFilePathState
    var dubbingRecordingStartPositionMs by dubbingRecordingStartPositionMsState
    var dubbingRecordingDurationMs by dubbingRecordingDurationMsState
    var dubbingRecordingStartTimeMs by dubbingRecordingStartTimeMsState
    var isFollowAlongRecording by isFollowAlongRecordingState
    var castStatus by castStatusState
    var lastTvIsPlaying by lastTvIsPlayingState
    var followAlongRecorder by followAlongRecorderState
}

/**
 * These helpers each read or write one state's value directly, with no checks.
 */
internal fun isTvScanRunning(state: MutableState<Boolean>): Boolean = state.value
internal fun setCastStatus(state: MutableState<String>, value: String) { state.value = value }
internal fun setLastTvIsPlaying(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
internal fun setCastSegmentIndex(state: MutableState<Int>, value: Int) { state.value = value }
internal fun getCastSegmentIndex(state: MutableState<Int>): Int = state.value
internal fun setTvCastingConnected(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTvCastSecretInput(state: MutableState<String>, value: String) { state.value = value }
internal fun setTvRemoteSettings(state: MutableState<PlaybackSettings>, value: PlaybackSettings) { state.value = value }
internal fun getFollowAlongOneShotJob(state: MutableState<Job?>): Job? = state.value
internal fun getFollowAlongRecorder(state: MutableState<MediaRecorder?>): MediaRecorder? = state.value
internal fun setFollowAlongRecorder(state: MutableState<MediaRecorder?>, value: MediaRecorder?) { state.value = value }
internal fun setIsFollowAlongRecording(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** GET http://host:port/health; true on a 2xx, tried [attempts] times [intervalMs] apart. */
internal fun probeTvHealthInTvCast(
    host: String,
    port: Int,
    attempts: Int = 1,
    timeoutMs: Int = 280,
    intervalMs: Int = 0,
): Boolean {
    // An attempts value of zero or less still makes one try.
    repeat(attempts.coerceAtLeast(1)) { attempt ->
        if (attempt > 0 && intervalMs > 0) Thread.sleep(intervalMs.toLong())
        val ok = try {
            // With redirects off, a 3xx answer fails the 2xx test instead of being followed.
            val conn = (URL("http://$host:$port/health").openConnection() as HttpURLConnection).apply {
                // Connect and read each get their own timeout, so one try can take about twice
                // timeoutMs.
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
                instanceFollowRedirects = false
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (_: Exception) {
            false
        }
        if (ok) return true
    }
    return false
}

/** Probes hosts 1..254 of the phone's Wi-Fi /24 for receivers; the last used one sorts first. */
internal fun triggerDeviceScan(
    scope: CoroutineScope,
    context: Context,
    tvScanRunningState: MutableState<Boolean>,
    castStatusState: MutableState<String>,
    tvDevicesState: MutableState<List<TvReceiverDevice>>,
) {
    // If a scan is already flagged as running, the call returns without starting another.
    if (isTvScanRunning(tvScanRunningState)) return
    scope.launch {
        tvScanRunningState.value = true
        try {
            val localIp = getLocalIpOrNull(context)
            if (localIp == null) {
                castStatusState.value = "手机未连接 Wi-Fi"
                return@launch
            }
            // The phone's address a.b.c.d gives the prefix a.b.c., and the host numbers are
            // appended to it.
            val prefix = localIp.substringBeforeLast('.') + "."
            val found = withContext(Dispatchers.IO) {
                // The 48-permit semaphore and port 18080 are handed to scanTvReceiverTasks. Hosts
                // that give null are dropped after every task has finished.
                coroutineScope { scanTvReceiverTasks(prefix, Semaphore(48), 18080) }.awaitAll().filterNotNull()
            }
            val appCtx = context.applicationContext
            // The sorted result replaces the device list outright, so a scan that finds nothing
            // empties it.
            tvDevicesState.value = found.sortedWith(
                TvReceiverIpTieBreaker(
                    ReceiverLastHostComparator(TvCastAuthStore.getLastTvHost(appCtx), TvCastAuthStore.getLastTvPort(appCtx))
                )
            )
            castStatusState.value = if (found.isEmpty()) "未发现 TV 设备" else "发现 ${found.size} 台 TV 设备"
        } finally {
            // Runs after the early Wi-Fi return, on failure and on cancellation alike, so the
            // button always comes back.
            tvScanRunningState.value = false
        }
    }
}

/** Quick connect: [connect] the remembered TV when it answers and its session still holds, else ask for a scan and the PIN. */
internal fun quickConnectRememberedTv(
    scope: CoroutineScope,
    orchestrator: CastConnectOrchestrator,
    tvCastSession: TvCastSession,
    castStatusState: MutableState<String>,
    connect: (TvReceiverDevice) -> Unit,
) {
    scope.launch {
        // The remembered endpoint is checked for reachability through TvHealthReachableCheck. A
        // null endpoint means quick connect cannot be used.
        val ep = orchestrator.canQuickConnectRemembered(tvCastSession) { h, p -> TvHealthReachableCheck(h, p)() }
        if (ep == null) {
            setCastStatus(castStatusState, "无法快速连接上次的电视，请搜索设备并输入 PIN")
        } else {
            // The endpoint goes through the same connect callback as a scanned device, with a
            // fixed display name.
            connect(TvReceiverDevice(ep.host, ep.port, "句刻TV端"))
        }
    }
}

/** A cast page's PIN field and its scan button; the scan fills [tvDevices]. */
@Composable
internal fun TvPinAndScan(
    scope: CoroutineScope,
    context: Context,
    tvCastSecretInput: MutableState<String>,
    tvScanRunning: MutableState<Boolean>,
    castStatus: MutableState<String>,
    tvDevices: MutableState<List<TvReceiverDevice>>,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    OutlinedTextField(
        value = tvCastSecretInput.value,
        onValueChange = TvCastSecretInputChange(tvCastSecretInput),
        label = { Text("电视 PIN") },
        singleLine = true,
        colors = colors,
    )
    // The button is disabled while a scan runs, and its label follows the same flag.
    Button(
        onClick = TvDeviceScanAction(scope, context, tvScanRunning, castStatus, tvDevices),
        enabled = !tvScanRunning.value,
    ) { TvScanButtonLabel(tvScanRunning).ButtonLabel(this) }
}

/** Pairs when no session is kept, then starts the TV session with the current material. */
internal suspend fun connectToTvFromCurrentPage(
    exoPlayer: ExoPlayer,
    playUrlForTvCast: String?,
    context: Context,
    tvCastSession: TvCastSession,
    materialPublicId: String,
    source: TvCastSource,
    segments: List<Segment>,
    totalMsInit: Long,
    settings: PlaybackSettings,
    castStatusState: MutableState<String>,
    tvPreloadingState: MutableState<Boolean>,
    tvCastSecretInputState: MutableState<String>,
    textDisplayModeState: MutableState<Int>,
    castSegmentIndexState: MutableState<Int>,
    coreAnalysisState: MutableState<CoreAnalysisResponse?>,
    tvRemoteSettingsState: MutableState<PlaybackSettings>,
    tvCastingConnectedState: MutableState<Boolean>,
    lastTvIsPlayingState: MutableState<Boolean?>,
    tvRemotePositionAnchorMsState: MutableState<Long>,
    tvRemotePositionAnchorAtElapsedState: MutableState<Long>,
    tvRemoteProgressTickState: MutableState<Int>,
    device: TvReceiverDevice,
    allowPreloadIfRemoteEmpty: Boolean,
    syncPhoneMainAudioMute: Boolean,
) {
    val appCtx = context.applicationContext
    val host = device.ip
    val port = device.port
    try {
        // A null URL throws here. The general catch below turns that into a failure status
        // carrying this message.
        val playUrl = playUrlForTvCast ?: error("素材尚未加载完成")
        // The readiness check runs on IO. Only when it fails does pairing use the PIN currently in
        // the field, and the returned token and expiry are then stored.
        if (!withContext(Dispatchers.IO) { tvCastSession.ensureSessionReadyForDevice(host, port) }) {
            val info = tvCastSession.pairInfo(host, port)
            setCastStatus(castStatusState, "正在与 ${info.tvName} 配对…")
            val (token, expireAtMs) = tvCastSession.bindWithPin(host, port, tvCastSecretInputState.value)
            TvCastAuthStore.setSession(appCtx, token, expireAtMs)
        }
        var cacheKey: String? = null
        // Preloading needs the caller's permission and a URL starting with http, which also
        // matches https.
        if (allowPreloadIfRemoteEmpty && playUrl.startsWith("http")) {
            tvPreloadingState.value = true
            setCastStatus(castStatusState, "TV 预加载中…")
            val prepared = try {
                tvCastSession.prepareMainVideoCache(host, port, playUrl, materialPublicId)
            } finally {
                tvPreloadingState.value = false
            }
            // Unless the TV reports the cache as ready, cacheKey stays null and sessionInit gets
            // no key.
            if (prepared.ready) cacheKey = materialPublicId
        }
        // The start is taken from the current segment, so startSec 12.5 gives 12500 ms. If no
        // segment exists at that index, the phone player's position is used, read on the main
        // thread.
        val startMs = segments.getOrNull(castSegmentIndexState.value)
            ?.let { (it.startSec * 1000).toLong() }
            ?: withContext(Dispatchers.Main) { exoPlayer.currentPosition }
        // The position is clamped to the material length. If totalMsInit is zero or negative, the
        // position becomes 0.
        val positionMs = startMs.coerceIn(0L, totalMsInit.coerceAtLeast(0L))
        val msg = tvCastSession.sessionInit(
            host = host,
            port = port,
            playUrl = playUrl,
            materialPublicId = materialPublicId,
            cacheKey = cacheKey,
            positionMs = positionMs,
            segments = segments,
            coreAnalysis = coreAnalysisState.value,
            settings = tvRemoteSettingsState.value,
            textDisplayMode = textDisplayModeState.value,
            initialSegmentIndex = castSegmentIndexState.value,
        )
        // The device is remembered only after sessionInit has succeeded.
        TvCastAuthStore.setLastTvDevice(appCtx, host, port)
        val mode = textDisplayModeState.value
        // Mode 0 gives subtitles on without translation. Mode 3 turns subtitles off. Any other
        // mode turns both on.
        tvCastSession.sendSubtitleConfig(enabled = mode != 3, showTranslation = mode != 0, textDisplayMode = mode)
        // The phone player is used on its own (main) thread.
        val phoneMuted = withContext(Dispatchers.Main) {
            exoPlayer.pause()
            exoPlayer.volume == 0f
        }
        // The TV's main audio copies the phone's mute state, read as volume 0, only when the
        // caller asks for it.
        if (syncPhoneMainAudioMute) tvCastSession.setMainAudioMuted(phoneMuted)
        Log.i("TvCastScreen", "connected: source=$source, settings=$settings, pos=$positionMs")
        // Position and elapsed time are set together, and later extrapolation in
        // snapshotTvPosition counts from this pair.
        tvRemotePositionAnchorMsState.value = positionMs
        tvRemotePositionAnchorAtElapsedState.value = SystemClock.elapsedRealtime()
        setLastTvIsPlaying(lastTvIsPlayingState, true)
        setTvCastingConnected(tvCastingConnectedState, true)
        // Incrementing the tick gives anything keyed on it a changed value to react to.
        tvRemoteProgressTickState.value += 1
        setCastStatus(castStatusState, msg)
    } catch (e: CancellationException) {
        throw e
    } catch (e: TvCastSessionExpiredException) {
        setTvCastingConnected(tvCastingConnectedState, false)
        setCastStatus(castStatusState, e.message.orEmpty())
    } catch (e: Throwable) {
        setCastStatus(castStatusState, "连接 TV 失败：${e.message}")
    }
}

/** The device row's click: the connect action bound to [dev]. */
internal fun TvDeviceCastClick(
    scope: CoroutineScope,
    dev: TvReceiverDevice,
    exoPlayer: ExoPlayer,
    playUrlForTvCast: String?,
    context: Context,
    tvCastSession: TvCastSession,
    materialPublicId: String,
    source: TvCastSource,
    segments: List<Segment>,
    totalMsInit: Long,
    settings: PlaybackSettings,
    castStatus: MutableState<String>,
    tvPreloading: MutableState<Boolean>,
    tvCastSecretInput: MutableState<String>,
    textDisplayMode: MutableState<Int>,
    castSegmentIndex: MutableState<Int>,
    coreAnalysis: MutableState<CoreAnalysisResponse?>,
    tvRemoteSettings: MutableState<PlaybackSettings>,
    tvCastingConnected: MutableState<Boolean>,
    lastTvIsPlaying: MutableState<Boolean?>,
    tvRemotePositionAnchorMs: MutableState<Long>,
    tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    tvRemoteProgressTick: MutableState<Int>,
): () -> Unit = TvConnectAction(
    scope, dev, exoPlayer, playUrlForTvCast, context, tvCastSession, materialPublicId, source, segments,
    totalMsInit, settings, castStatus, tvPreloading, tvCastSecretInput, textDisplayMode, castSegmentIndex,
    coreAnalysis, tvRemoteSettings, tvCastingConnected, lastTvIsPlaying, tvRemotePositionAnchorMs,
    tvRemotePositionAnchorAtElapsed, tvRemoteProgressTick,
)

/** Plays one segment on the TV once, then marks it stopped after its length at the current speed. */
internal fun playSegmentOneShot(
    segments: List<Segment>,
    totalMsInit: Long,
    scope: CoroutineScope,
    tvRemoteSettings: MutableState<PlaybackSettings>,
    castSegmentIndex: MutableState<Int>,
    tvRemotePositionAnchorMs: MutableState<Long>,
    tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    followAlongOneShotJob: MutableState<Job?>,
    lastTvIsPlaying: MutableState<Boolean?>,
    tvCastSession: TvCastSession,
    castStatus: MutableState<String>,
    segmentIndex: Int,
) {
    // An index with no segment returns before any state changes.
    val seg = segments.getOrNull(segmentIndex) ?: return
    // With start 2.0 s, end 5.0 s and a total of 4000 ms, the range becomes 2000 to 4000. The end
    // never falls below the start.
    val startMs = (seg.startSec * 1000).toLong().coerceIn(0L, totalMsInit)
    val endMs = (seg.endSec * 1000).toLong().coerceIn(startMs, totalMsInit)
    // The index and anchor change at once, before the TV has accepted the command.
    setCastSegmentIndex(castSegmentIndex, segmentIndex)
    tvRemotePositionAnchorMs.value = startMs
    tvRemotePositionAnchorAtElapsed.value = SystemClock.elapsedRealtime()
    val speed = tvRemoteSettings.value.speed.toFloatOrNull()?.coerceIn(0.5f, 2f) ?: 1f
    // Cancelling the previous job keeps its pending delay from resetting the anchor and flag
    // during this playback.
    getFollowAlongOneShotJob(followAlongOneShotJob)?.cancel()
    followAlongOneShotJob.value = scope.launch {
        try {
            tvCastSession.playSegment(startMs, endMs, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            setCastStatus(castStatus, "TV 播放片段失败：${e.message}")
            setLastTvIsPlaying(lastTvIsPlaying, false)
            return@launch
        }
        // The flag is set only after playSegment returns without error.
        setLastTvIsPlaying(lastTvIsPlaying, true)
        // A 3000 ms segment at 1.5x waits 2000 + 280 = 2280 ms.
        delay(((endMs - startMs) / speed).toLong() + 280L)
        // After the wait the anchor is moved to the segment end and playing is cleared. This is an
        // estimate, with no signal from the TV.
        tvRemotePositionAnchorMs.value = endMs
        tvRemotePositionAnchorAtElapsed.value = SystemClock.elapsedRealtime()
        setLastTvIsPlaying(lastTvIsPlaying, false)
    }
}

/** Folds the time played since the anchor into the anchor, so the shown position stays put. */
internal fun snapshotTvPosition(
    totalMsInit: Long,
    tvRemoteSettings: MutableState<PlaybackSettings>,
    tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    lastTvIsPlaying: MutableState<Boolean?>,
    tvRemotePositionAnchorMs: MutableState<Long>,
) {
    val now = SystemClock.elapsedRealtime()
    if (lastTvIsPlaying.value == true) {
        // Unlike the other speed reads in this file, this one is not clamped to the 0.5–2 range.
        val speed = tvRemoteSettings.value.speed.toFloatOrNull() ?: 1f
        // Anchor 10000 ms, 4000 ms since the anchor time, speed 1.5: played is 6000, giving 16000
        // before clamping to the total.
        val played = ((now - tvRemotePositionAnchorAtElapsed.value).coerceAtLeast(0L) * speed).toLong()
        tvRemotePositionAnchorMs.value = (tvRemotePositionAnchorMs.value + played).coerceIn(0L, totalMsInit)
    }
    // The anchor time resets even when not playing, so the next extrapolation counts only from
    // now.
    tvRemotePositionAnchorAtElapsed.value = now
}

/** Polls the TV's status while the session is connected and keeps the playing flag and position anchor. */
internal suspend fun monitorTvPlayback(
    session: TvCastSession,
    lastTvIsPlayingState: MutableState<Boolean?>,
    totalMs: Long,
    anchorMsState: MutableState<in Long>,
    anchorAtElapsedRealtimeState: MutableState<Long>,
) {
    // Connection is checked before each poll, so the loop ends within about a second of the
    // session dropping.
    while (session.isConnected()) {
        try {
            val st = session.getPlaybackStatus()
            lastTvIsPlayingState.value = st.isPlaying
            // With a total of zero or less, the TV's position is stored unclamped.
            anchorMsState.value = if (totalMs > 0) st.currentPositionMs.coerceIn(0L, totalMs) else st.currentPositionMs
            anchorAtElapsedRealtimeState.value = SystemClock.elapsedRealtime()
        } catch (e: CancellationException) {
            throw e
        } catch (e: TvCastSessionExpiredException) {
            // An expired session ends polling without touching the playing flag or the anchor.
            return
        } catch (e: Throwable) {
            // Any other poll failure is logged, and polling continues after the usual delay.
            Log.w("TvCastScreen", "status poll failed: ${e.message}")
        }
        // The one-second delay is cancellable, so cancelling the caller stops polling here.
        delay(1000)
    }
}

/** Ends the cast: stops the TV session and shows the screen as disconnected. */
internal suspend fun tvCastStartPlaybackLoop(
    tvCastSession: TvCastSession,
    tvCastingConnected: MutableState<Boolean>,
    lastTvIsPlaying: MutableState<Boolean?>,
    castSegmentIndex: MutableState<Int>,
    showTvPlaybackSettings: MutableState<Boolean>,
    castStatus: MutableState<String>,
) {
    // Only delegates, and all of the stopping work happens in StopTvCastTask.
    StopTvCastTask(tvCastSession, tvCastingConnected, lastTvIsPlaying, castSegmentIndex, showTvPlaybackSettings, castStatus).run()
}

/** Starts a dubbing take: TV countdown, then record over the muted TV video from the next start position. */
internal suspend fun startFollowAlongRecording(
    context: Context,
    materialPublicId: String,
    dubbingNextStartPositionMsState: MutableState<Long?>,
    tvRemotePositionAnchorMsState: MutableState<Long>,
    dubbingRecordingFilePathState: MutableState<String?>,
    dubbingRecordingStartPositionMsState: MutableState<Long?>,
    dubbingRecordingDurationMsState: MutableState<Long>,
    dubbingRecordingStartTimeMsState: MutableState<Long?>,
    isFollowAlongRecordingState: MutableState<Boolean>,
    castStatusState: MutableState<String>,
    tvCastSession: TvCastSession,
    lastTvIsPlayingState: MutableState<Boolean?>,
    followAlongRecorderState: MutableState<MediaRecorder?>,
) {
    // No anchor-time state or totalMsInit is passed, so the panel uses its defaults for both while
    // the dubbing work runs.
    CastControlPanel(
        context, materialPublicId, tvCastSession, dubbingNextStartPositionMsState, tvRemotePositionAnchorMsState,
        dubbingRecordingFilePathState, dubbingRecordingStartPositionMsState, dubbingRecordingDurationMsState,
        dubbingRecordingStartTimeMsState, isFollowAlongRecordingState, castStatusState, lastTvIsPlayingState,
        followAlongRecorderState,
    ).tvCastDubbingRecording()
}

/** Back from the cast screen: stops a connected TV session first. */
internal fun handleBack(
    onBack: () -> Unit,
    scope: CoroutineScope,
    tvCastingConnected: MutableState<Boolean>,
    tvCastSession: TvCastSession,
) {
    // The unmute and the stop each run in their own runCatching, so a failed unmute still stops,
    // and the flag is cleared either way.
    if (tvCastingConnected.value) {
        scope.launch {
            runCatching { tvCastSession.setMainAudioMuted(false) }
            runCatching { tvCastSession.stop() }
            setTvCastingConnected(tvCastingConnected, false)
        }
    }
    // onBack runs at once, without waiting for the launched stop to finish.
    onBack()
}

internal fun tvCastTitle(): @Composable () -> Unit = { Text("投屏") }

internal fun tvCastBackLabel(): @Composable () -> Unit = { Text("返回") }

/** Landscape, full screen: the system bars hide until swiped in. */
internal fun setTvCastImmersive(activity: Activity) {
    // Turning off system-window fitting lets content draw under the hidden bars.
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    WindowInsetsControllerCompat(activity.window, activity.window.decorView).apply {
        // A swipe shows the bars only briefly, and then they hide again.
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }
}

internal fun clearTvCastImmersive(activity: Activity) {
    // Restores window fitting and shows the bars, reversing setTvCastImmersive.
    WindowCompat.setDecorFitsSystemWindows(activity.window, true)
    WindowInsetsControllerCompat(activity.window, activity.window.decorView).show(WindowInsetsCompat.Type.systemBars())
}
