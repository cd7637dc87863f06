package com.norvotia.followread.ui.cast

import com.norvotia.followread.data.PlaybackSettings

/**
 * Passes on the settings held at construction, with only repeatCount replaced.
 */
internal class LoopOptionUpdate(
    private val onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    private val tvRemoteSettings: PlaybackSettings,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onTvRemoteSettingsChange(tvRemoteSettings.copy(repeatCount = value))
    }
}
