/*
 * Builds a no-argument callback that tears down TV casting on the given scope. It unmutes the
 * phone's main audio and stops the session, then resets the shared connected flag, last playing
 * flag, segment index and status text.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TvCastDisconnectAction(
    private val scope: CoroutineScope,
    private val tvCastSession: TvCastSession,
    private val tvCastingConnectedState: MutableState<Boolean>,
    private val lastTvIsPlayingState: MutableState<Boolean?>,
    private val castSegmentIndexState: MutableState<Int>,
    private val castStatusState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Each session call is wrapped in runCatching, so a failure in either one still lets
            // the local state reset below run.
            runCatching { tvCastSession.setMainAudioMuted(false) }
            runCatching { tvCastSession.stop() }
            setTvCastingConnected(tvCastingConnectedState, false)
            setLastTvIsPlaying(lastTvIsPlayingState, null)
            setCastSegmentIndex(castSegmentIndexState, 0)
            setCastStatus(castStatusState, "已断开 TV 投屏")
        }
    }
}
