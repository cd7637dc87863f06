/*
 * Callback that opens playback settings by setting the flag to true. Repeated calls leave it true.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

class ShowPlaybackSettingsOpener(private val showPlaybackSettings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPlaybackSettings.value = true
    }
}
