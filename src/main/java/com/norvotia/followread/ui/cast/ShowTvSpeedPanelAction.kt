/*
 * Closes the TV playback settings through the callback first, then sets showTvSpeedPanel to true.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class ShowTvSpeedPanelAction(
    private val onDismissTvPlaybackSettings: () -> Unit,
    private val showTvSpeedPanel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onDismissTvPlaybackSettings()
        showTvSpeedPanel.value = true
    }
}
