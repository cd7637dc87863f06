/*
 * Flips TV cast playback by reading the current status, sending the opposite command and recording
 * the expected state, and shows any failure in castStatus.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.norvotia.followread.ui.cast.TvCastSession

suspend fun toggleTvPlayback(session: TvCastSession, lastTvIsPlaying: MutableState<Boolean>, castStatus: MutableState<String>) {
    try {
        val status = session.getPlaybackStatus()
        if (status.isPlaying) {
            session.pause(); lastTvIsPlaying.value = false
        } else {
            session.resume(); lastTvIsPlaying.value = true
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a control
        // failure.
        throw e
    } catch (e: Throwable) {
        castStatus.value = "TV 控制失败：${e.message}"
    }
}
