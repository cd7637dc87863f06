/*
 * Switches the TV playback settings panel to the speed panel by clearing one shared visibility
 * state and setting the other.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class OpenSpeedPanel(
    private val showTvPlaybackSettingsState: MutableState<Boolean>,
    private val showTvSpeedPanelState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTvPlaybackSettingsState.value = false
        showTvSpeedPanelState.value = true
    }
}
