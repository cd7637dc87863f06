/*
 * Packs everything needed to cast the current page to one chosen TV receiver into a no-argument
 * callback. Invoking it launches a coroutine on the given scope. That coroutine passes the player,
 * cast URL, segments, duration, settings and shared UI states to connectToTvFromCurrentPage, which
 * does the connection work. The class adds no logic of its own. The states it receives are shared
 * with the other cast callbacks, so status, preload, progress and connection flags set during
 * connect are the same ones the disconnect action later resets.
 */
package com.norvotia.followread.ui.cast

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor values are vals captured once, so a changed device, URL, segment list or
 * duration needs a new instance. The MutableState parameters are still read and written at call
 * time.
 */
internal class TvConnectAction(
    private val scope: CoroutineScope,
    private val device: TvReceiverDevice,
    private val exoPlayer: ExoPlayer,
    private val playUrlForTvCast: String?,
    private val context: Context,
    private val tvCastSession: TvCastSession,
    private val materialPublicId: String,
    private val source: TvCastSource,
    private val segments: List<Segment>,
    private val totalMsInit: Long,
    private val settings: PlaybackSettings,
    private val castStatusState: MutableState<String>,
    private val tvPreloadingState: MutableState<Boolean>,
    private val tvCastSecretInputState: MutableState<String>,
    private val textDisplayModeState: MutableState<Int>,
    private val castSegmentIndexState: MutableState<Int>,
    private val coreAnalysisState: MutableState<CoreAnalysisResponse?>,
    private val tvRemoteSettingsState: MutableState<PlaybackSettings>,
    private val tvCastingConnectedState: MutableState<Boolean>,
    private val lastTvIsPlayingState: MutableState<Boolean?>,
    private val tvRemotePositionAnchorMsState: MutableState<Long>,
    private val tvRemotePositionAnchorAtElapsedState: MutableState<Long>,
    private val tvRemoteProgressTickState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // This call runs inside the launched coroutine, so the click returns at once, and the
            // call is cancelled with the scope. Both trailing flags are fixed to true here, which
            // allows preloading when the remote side is empty and keeps the phone's main audio
            // mute in sync.
            connectToTvFromCurrentPage(
                exoPlayer = exoPlayer,
                playUrlForTvCast = playUrlForTvCast,
                context = context,
                tvCastSession = tvCastSession,
                materialPublicId = materialPublicId,
                source = source,
                segments = segments,
                totalMsInit = totalMsInit,
                settings = settings,
                castStatusState = castStatusState,
                tvPreloadingState = tvPreloadingState,
                tvCastSecretInputState = tvCastSecretInputState,
                textDisplayModeState = textDisplayModeState,
                castSegmentIndexState = castSegmentIndexState,
                coreAnalysisState = coreAnalysisState,
                tvRemoteSettingsState = tvRemoteSettingsState,
                tvCastingConnectedState = tvCastingConnectedState,
                lastTvIsPlayingState = lastTvIsPlayingState,
                tvRemotePositionAnchorMsState = tvRemotePositionAnchorMsState,
                tvRemotePositionAnchorAtElapsedState = tvRemotePositionAnchorAtElapsedState,
                tvRemoteProgressTickState = tvRemoteProgressTickState,
                device = device,
                allowPreloadIfRemoteEmpty = true,
                syncPhoneMainAudioMute = true,
            )
        }
    }
}
