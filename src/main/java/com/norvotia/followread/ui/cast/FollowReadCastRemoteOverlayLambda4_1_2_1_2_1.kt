/*
 * Click callback that writes false into the shared speed-panel state and then runs the settings
 * toggle callback.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class FollowReadCastRemoteOverlayLambda4_1_2_1_2_1(
    private val onToggleTvPlaybackSettings: () -> Unit,
    private val showTvSpeedPanel: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showTvSpeedPanel.value = false // close the speed panel before toggling settings
        onToggleTvPlaybackSettings()
    }
}
