/*
 * No-argument action reporting a copy of the settings snapshot taken at construction, with only
 * loopMode set to value.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.data.PlaybackSettings

internal class TvSettingsValueChange(
    private val onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    private val tvRemoteSettings: PlaybackSettings,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onTvRemoteSettingsChange(tvRemoteSettings.copy(loopMode = value))
    }
}
