/*
 * Stops the TV session, then resets the cast UI state: disconnected, play state unknown, first
 * segment, settings hidden, and a disconnected status message.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class StopTvCastTask(
    private val session: TvCastSession,
    private val tvCastingConnected: MutableState<Boolean>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val castSegmentIndex: MutableState<Int>,
    private val showTvPlaybackSettings: MutableState<Boolean>,
    private val castStatus: MutableState<String>,
) {
    suspend fun run() {
        // A failing stop is ignored, so the local reset below still happens.
        runCatching { session.stop() }
        tvCastingConnected.value = false
        lastTvIsPlaying.value = null
        castSegmentIndex.value = 0
        showTvPlaybackSettings.value = false
        castStatus.value = "已断开 TV 投屏"
    }
}
