/*
 * Disconnects the TV cast session and resets the local cast UI state. Invoking launches a
 * coroutine on scope, so invoke returns at once and the flags change only after stop finishes or
 * throws.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.ui.cast.TvCastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StopTvCastAction(
    private val scope: CoroutineScope,
    private val tvCastSession: TvCastSession,
    private val tvCastingConnected: MutableState<Boolean>,
    private val tvRemoteReachable: MutableState<Boolean>,
    private val tvRemoteOnlyMode: MutableState<Boolean>,
    private val showTvRemotePlaybackSettings: MutableState<Boolean>,
    private val castSegmentIndex: MutableState<Int>,
    private val castStatus: MutableState<String>,
    private val showTvCastDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed stop still resets the local cast state
            runCatching { tvCastSession.stop() }
            // Clears the connection, reachability, remote-only and remote-settings flags, then
            // rewinds the cast segment index to 0, sets a status message, and closes the dialog
            // last.
            tvCastingConnected.value = false
            tvRemoteReachable.value = false
            tvRemoteOnlyMode.value = false
            showTvRemotePlaybackSettings.value = false
            castSegmentIndex.value = 0
            castStatus.value = "已断开 TV 投屏"
            showTvCastDialog.value = false
        }
    }
}
