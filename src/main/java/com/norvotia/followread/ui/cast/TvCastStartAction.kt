/*
 * Zero-argument callback that runs tvCastStartPlaybackLoop. It passes the cast session and the
 * shared connection, playing, segment-index, settings-visibility and status state holders.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TvCastStartAction(
    private val scope: CoroutineScope,
    private val tvCastSession: TvCastSession,
    private val tvCastingConnected: MutableState<Boolean>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val castSegmentIndex: MutableState<Int>,
    private val showTvPlaybackSettings: MutableState<Boolean>,
    private val castStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Launching makes invoke return at once; each call starts its own coroutine, and
        // cancelling the scope cancels it.
        scope.launch {
            tvCastStartPlaybackLoop(
                tvCastSession,
                tvCastingConnected,
                lastTvIsPlaying,
                castSegmentIndex,
                showTvPlaybackSettings,
                castStatus,
            )
        }
    }
}
