/*
 * Copies the player's playing status into shared state, so the UI can tell whether the original
 * audio is playing.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

private class OriginalPlayingListener(
    private val isPlayingOriginal: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingOriginal.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Reaching the end also clears the flag, apart from any playing-status callback.
        if (playbackState == Player.STATE_ENDED) {
            isPlayingOriginal.value = false
        }
    }
}
