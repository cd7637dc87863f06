/*
 * Flips the flag that shows or hides the TV playback settings each time it is called.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class TvPlaybackSettingsToggle(
    private val showTvPlaybackSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTvPlaybackSettings.value = !showTvPlaybackSettings.value
    }
}
