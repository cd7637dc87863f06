/*
 * Toggles TV playback in a coroutine: it first records the current TV position, then pauses or
 * resumes the cast session based on the state captured at construction, reports the new state
 * through the callback and posts a status message.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.ui.cast.TvCastSession

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TvPlaybackToggleHandler(
    private val scope: CoroutineScope,
    private val onSnapshotTvPosition: () -> Unit,
    private val lastTvIsPlaying: Boolean?,
    private val tvCastSession: TvCastSession,
    private val onLastTvIsPlaying: (Boolean) -> Unit,
    private val onCastStatus: (String) -> Unit,
) : (() -> Unit) {

    override fun invoke() {
        scope.launch {
            runCatching {
                onSnapshotTvPosition()
                // Pause only when the TV is known to be playing; otherwise resume.
                val nextPlaying = lastTvIsPlaying != true
                if (nextPlaying) {
                    tvCastSession.resume()
                    onLastTvIsPlaying(true)
                    onCastStatus("TV 已播放")
                } else {
                    tvCastSession.pause()
                    onLastTvIsPlaying(false)
                    onCastStatus("TV 已暂停")
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                onCastStatus("TV 播放控制失败：${error.message}")
            }
        }
    }

}
