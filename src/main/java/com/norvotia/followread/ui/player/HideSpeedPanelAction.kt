/*
 * Hides the speed panel by setting its shared visibility state to false.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class HideSpeedPanelAction(
    private val showSpeedPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSpeedPanel.value = false
    }
}
