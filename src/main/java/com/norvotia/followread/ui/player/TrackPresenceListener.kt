package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks

// Tracks whether the current media has a video track; null means not yet known
internal class TrackPresenceListener(
    private val hasVideoTrackState: MutableState<Boolean?>
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // A video group holding zero tracks counts as no video.
        hasVideoTrackState.value = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Back to unknown until the new item reports its tracks, so the previous item's answer
        // never carries over.
        hasVideoTrackState.value = null
    }
}
