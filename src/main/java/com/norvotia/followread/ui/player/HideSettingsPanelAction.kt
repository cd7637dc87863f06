/*
 * Hides the settings panel by setting its shared visibility state to false.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class HideSettingsPanelAction(
    private val showSettingsPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsPanel.value = false
    }
}
