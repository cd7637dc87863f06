/*
 * Records whether the current media has video as a three-way state: null while unknown, then true
 * or false once tracks are reported.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks

private class PlayerTracksListener(
    private val hasVideoTrack: MutableState<Boolean?>
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // True only if some group is a video group with at least one track; an empty group list
        // gives false.
        hasVideoTrack.value = tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_VIDEO && group.length > 0
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Switching media items resets the state to unknown until the new item's tracks are
        // reported.
        hasVideoTrack.value = null
    }
}
