package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class VideoTrackListener(
    private val hasVideoTrack: MutableState<Boolean?>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // Only a video group with at least one track counts, so audio-only media gives false.
        val hasVideo = tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_VIDEO && group.length > 0
        }
        hasVideoTrack.value = hasVideo
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Null means unknown until the new item's tracks are reported.
        hasVideoTrack.value = null
    }
}
