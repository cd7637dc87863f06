/*
 * Records the latest playing or paused state reported for the TV receiver.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class TvPlayingStateHandler(
    private val lastTvIsPlaying: MutableState<Boolean?>,
) : (Boolean) -> Unit {
    override fun invoke(playing: Boolean) {
        lastTvIsPlaying.value = playing
    }
}
