/*
 * Mirrors local play and pause changes onto the TV cast session, but only while casting is
 * connected and remote-only mode is off.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.norvotia.followread.ui.cast.TvCastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CastPlayStateListener(
    private val scope: CoroutineScope,
    private val tvCastingConnected: MutableState<Boolean>,
    private val tvRemoteOnlyMode: MutableState<Boolean>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val tvCastSession: TvCastSession,
    private val castStatus: MutableState<String>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!tvCastingConnected.value) return
        if (tvRemoteOnlyMode.value) return
        // Skips repeats, so a second true in a row sends no second resume call.
        if (lastTvIsPlaying.value == isPlaying) return
        lastTvIsPlaying.value = isPlaying
        // lastTvIsPlaying is updated before the coroutine runs, so after a failed call the same
        // state is not sent again until playback flips; the failure only writes its message into
        // castStatus.
        scope.launch {
            runCatching {
                if (isPlaying) tvCastSession.resume() else tvCastSession.pause()
            }.onFailure { e ->
                castStatus.value = "TV 同步失败（播放/暂停）：${e.message}"
            }
        }
    }
}
