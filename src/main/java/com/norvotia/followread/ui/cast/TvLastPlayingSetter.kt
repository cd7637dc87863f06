/*
 * Callback that forwards each reported playing flag to setLastTvIsPlaying with the held state.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class TvLastPlayingSetter(
    private val lastTvIsPlaying: MutableState<Boolean?>,
) : (Boolean) -> Unit {
    override fun invoke(isPlaying: Boolean) {
        setLastTvIsPlaying(lastTvIsPlaying, isPlaying)
    }
}
