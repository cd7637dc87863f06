/*
 * Invoked as a no-argument callback, it sets the shared TV playback settings flag to false.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class HideTvPlaybackSettings(
    private val showTvPlaybackSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTvPlaybackSettings.value = false
    }
}
