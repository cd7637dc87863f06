/*
 * Settings-change callback that replaces the shared remote PlaybackSettings state with the value
 * it receives.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

import com.norvotia.followread.data.PlaybackSettings

internal class TvRemoteSettingsChanged(
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
) : (PlaybackSettings) -> Unit {
    override fun invoke(settings: PlaybackSettings) {
        tvRemoteSettings.value = settings
    }
}
