/*
 * Sends a copy of the held settings with only speed replaced to the change callback.
 */
package com.norvotia.followread.ui.cast

import com.norvotia.followread.data.PlaybackSettings

internal class SpeedOptionUpdate(
    private val onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    private val tvRemoteSettings: PlaybackSettings,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onTvRemoteSettingsChange(tvRemoteSettings.copy(speed = value))
    }
}
