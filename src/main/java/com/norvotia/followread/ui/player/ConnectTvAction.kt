/*
 * Connects the follow-read page's TV button to the shared cast connect. ConnectTvAction is a
 * no-argument callback that launches a coroutine in its scope. That coroutine forwards every
 * captured state holder to connectToTvFromCurrentPage, with preloading allowed when the remote is
 * empty. The function seeds the segment index and remote settings, then runs the ui.cast connect
 * and waits for it to finish. Only if tvCastingConnected ends up true does it copy the resulting
 * position anchor into page state and switch to remote-only mode.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.ui.cast.TvCastSession
import com.norvotia.followread.ui.cast.TvCastSource
import com.norvotia.followread.ui.cast.TvReceiverDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the page's state holders so the click handler can be passed around as a plain () -> Unit;
 * nothing connects until invoke runs.
 */
internal class ConnectTvAction(private val scope: CoroutineScope, private val device: TvReceiverDevice, private val tvCastDebugTag: String, private val exoPlayer: ExoPlayer, private val context: Context, private val tvCastSession: TvCastSession, private val uiState: State<FollowReadUiState>, private val castStatus: MutableState<String>, private val tvCastSecretInput: MutableState<String>, private val textDisplayMode: MutableState<Int>, private val materialPublicId: String, private val settings: PlaybackSettings, private val coreAnalysis: MutableState<CoreAnalysisResponse?>, private val totalDurationSec: Double, private val tvRemoteSettings: MutableState<PlaybackSettings>, private val tvCastingConnected: MutableState<Boolean>, private val tvRemoteReachable: MutableState<Boolean>, private val lastTvIsPlaying: MutableState<Boolean?>, private val lastTvSeekMs: MutableState<Long?>, private val tvRemotePositionAnchorMs: MutableState<Long?>, private val tvRemotePositionAnchorAtElapsed: MutableState<Long>, private val tvRemoteOnlyMode: MutableState<Boolean>, private val castSegmentIndex: MutableState<Int>, private val showTvCastDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The connect suspends, so it runs in scope; each invoke starts its own coroutine.
        scope.launch {
            connectToTvFromCurrentPage(
                tvCastDebugTag,
                exoPlayer,
                context,
                tvCastSession,
                uiState,
                castStatus,
                tvCastSecretInput,
                textDisplayMode,
                materialPublicId,
                settings,
                coreAnalysis,
                totalDurationSec,
                scope,
                tvRemoteSettings,
                tvCastingConnected,
                tvRemoteReachable,
                lastTvIsPlaying,
                lastTvSeekMs,
                tvRemotePositionAnchorMs,
                tvRemotePositionAnchorAtElapsed,
                tvRemoteOnlyMode,
                castSegmentIndex,
                showTvCastDialog,
                device,
                true
            )
        }
    }

}

/**
 * The follow-read page's connect: the cast area's connect with this page's material and state; once
 * connected the page turns to remote-only mode (the remote overlay) and the dialog closes.
 */
internal suspend fun connectToTvFromCurrentPage(
    tvCastDebugTag: String,
    exoPlayer: ExoPlayer,
    context: Context,
    tvCastSession: TvCastSession,
    uiState: State<FollowReadUiState>,
    castStatus: MutableState<String>,
    tvCastSecretInput: MutableState<String>,
    textDisplayMode: MutableState<Int>,
    materialPublicId: String,
    settings: PlaybackSettings,
    coreAnalysis: MutableState<CoreAnalysisResponse?>,
    totalDurationSec: Double,
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    tvRemoteSettings: MutableState<PlaybackSettings>,
    tvCastingConnected: MutableState<Boolean>,
    tvRemoteReachable: MutableState<Boolean>,
    lastTvIsPlaying: MutableState<Boolean?>,
    lastTvSeekMs: MutableState<Long?>,
    tvRemotePositionAnchorMs: MutableState<Long?>,
    tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    tvRemoteOnlyMode: MutableState<Boolean>,
    castSegmentIndex: MutableState<Int>,
    showTvCastDialog: MutableState<Boolean>,
    device: TvReceiverDevice,
    allowPreloadIfRemoteEmpty: Boolean,
) {
    // Reads the UI state once, so the segment index, play URL and segments passed below all come
    // from the same snapshot.
    val state = uiState.value
    // A negative index such as -1 is clamped to 0 before casting starts.
    castSegmentIndex.value = state.currentSegmentIndex.coerceAtLeast(0)
    // Seeds the remote settings with the page's settings before the connect call, which also
    // receives tvRemoteSettings.
    tvRemoteSettings.value = settings
    // Local holder passed into the cast connect as the position anchor; its value is read back
    // only after a successful connect.
    val anchorMs = mutableStateOf(0L)
    // Duration goes in as milliseconds, truncated, so 12.3456 s becomes 12345 ms. The fresh
    // mutableStateOf(false) and mutableStateOf(0) holders are kept by nothing here, so whatever
    // the call writes to them is dropped.
    com.norvotia.followread.ui.cast.connectToTvFromCurrentPage(
        exoPlayer, state.playUrl, context, tvCastSession, materialPublicId, TvCastSource.FOLLOW_READ, state.segments,
        (totalDurationSec * 1000).toLong(), settings, castStatus, mutableStateOf(false), tvCastSecretInput,
        textDisplayMode, castSegmentIndex, coreAnalysis, tvRemoteSettings, tvCastingConnected, lastTvIsPlaying, anchorMs,
        tvRemotePositionAnchorAtElapsed, mutableStateOf(0), device, allowPreloadIfRemoteEmpty, true,
    )
    // After a failed connect the page keeps its local mode and the dialog stays open; success is
    // judged only by tvCastingConnected.
    if (!tvCastingConnected.value) return
    Log.i(tvCastDebugTag, "connected to ${device.ip}:${device.port} at ${anchorMs.value} ms")
    // One anchor seeds both the remote position and the last seek, so remote tracking starts from
    // the position the connect reported.
    tvRemotePositionAnchorMs.value = anchorMs.value
    lastTvSeekMs.value = anchorMs.value
    // tvRemoteReachable is not passed to the cast connect, so it becomes true only here, after
    // success.
    tvRemoteReachable.value = true
    tvRemoteOnlyMode.value = true
    showTvCastDialog.value = false
}
