package com.norvotia.followread.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.ui.cast.TvCastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Function object usable directly as a click handler. Each call starts an independent coroutine in
 * scope, so repeated calls can run overlapping connection attempts.
 */
internal class ConnectTvAction(private val scope: CoroutineScope, private val device: TvReceiverDevice, private val tvCastDebugTag: String, private val exoPlayer: ExoPlayer, private val context: Context, private val tvCastSession: TvCastSession, private val uiState: State<FollowReadUiState>, private val castStatus: MutableState<String?>, private val tvCastSecretInput: MutableState<String>, private val textDisplayMode: MutableState<Int>, private val materialPublicId: String, private val settings: PlaybackSettings, private val coreAnalysis: MutableState<CoreAnalysisResponse?>, private val totalDurationSec: Double, private val tvRemoteSettings: MutableState<PlaybackSettings?>, private val tvCastingConnected: MutableState<Boolean>, private val tvRemoteReachable: MutableState<Boolean>, private val lastTvIsPlaying: MutableState<Boolean>, private val lastTvSeekMs: MutableState<Long>, private val tvRemotePositionAnchorMs: MutableState<Long>, private val tvRemotePositionAnchorAtElapsed: MutableState<Long>, private val tvRemoteOnlyMode: MutableState<Boolean>, private val castSegmentIndex: MutableState<Int>, private val showTvCastDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // invoke returns right away; the connection work runs later in scope, not on the caller's
        // frame.
        scope.launch {
            // Arguments are positional. Several share the type MutableState<Boolean> or
            // MutableState<Long>, so swapping two still compiles but writes the wrong state. The
            // same scope is passed on for any follow-up work.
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
