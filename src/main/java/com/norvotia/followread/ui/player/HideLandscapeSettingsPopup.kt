/*
 * Closes the landscape settings popup by setting its shared visibility state to false.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

class HideLandscapeSettingsPopup(
    private val showLandscapeSettingsPopup: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLandscapeSettingsPopup.value = false
    }
}
