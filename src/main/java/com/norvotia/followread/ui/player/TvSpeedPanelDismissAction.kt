/*
 * Hides the speed panel first, then calls the playback-settings toggle callback.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class TvSpeedPanelDismissAction(
    private val onToggleTvPlaybackSettings: () -> Unit,
    private val showTvSpeedPanelState: MutableState<Boolean>,
) : (() -> Unit) {

    override fun invoke() {
        showTvSpeedPanelState.value = false
        onToggleTvPlaybackSettings()
    }

}
