/*
 * Keeps a shared tri-state flag saying whether the current media has a video track.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks

class PlayerAreaTrackListener(
    private val hasVideoTrack: MutableState<Boolean?>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // True only when some video group holds at least one track; audio-only media gives false.
        hasVideoTrack.value = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Reset to null on every item change, meaning unknown until the new item's tracks are
        // reported.
        hasVideoTrack.value = null
    }
}
