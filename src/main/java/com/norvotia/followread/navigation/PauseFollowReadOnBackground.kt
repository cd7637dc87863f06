/*
 * Stops the stored player for one material when the app goes to the background and reports where
 * it stopped.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.ui.player.FollowReadViewModel

/** 跟读页回后台时暂停播放，并把当前播放位置交给 ViewModel。 */
fun pauseFollowReadOnBackground(
    exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    materialPublicId: String,
    vm: FollowReadViewModel,
) {
    // Does nothing when no player is stored for this material.
    exoPlayerStore[materialPublicId]?.let { player ->
        player.playWhenReady = false
        player.pause()
        // The position is read after pausing, so it is where playback actually stopped.
        vm.pauseOnAppBackground(player.currentPosition)
    }
}
