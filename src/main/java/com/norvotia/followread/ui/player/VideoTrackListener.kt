package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks

/** Detects whether the current playback includes a video track by checking [Tracks] via player listener. */
internal class VideoTrackListener(private val hasVideoTrackState: MutableState<Boolean?>) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        var hasVideo = false
        for (group in tracks.groups) {
            // A group reported with no tracks does not count as video.
            if (group.type == C.TRACK_TYPE_VIDEO && group.length > 0) {
                hasVideo = true
                break
            }
        }
        // Only a completed track report gives false; null stays reserved for "not yet known".
        hasVideoTrackState.value = hasVideo
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Unknown until the new item's tracks are reported
        hasVideoTrackState.value = null
    }
}
