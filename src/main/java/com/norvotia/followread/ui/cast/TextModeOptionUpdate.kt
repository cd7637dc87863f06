/*
 * Text-mode option callback: sets textMode to this option's value in a copy of the captured
 * settings and passes that copy to onTvRemoteSettingsChange.
 */
package com.norvotia.followread.ui.cast

import com.norvotia.followread.data.PlaybackSettings

internal class TextModeOptionUpdate(
    private val onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    private val tvRemoteSettings: PlaybackSettings,
    private val value: String,
) : Function0<Unit> {
    override fun invoke() {
        onTvRemoteSettingsChange(
            tvRemoteSettings.copy(textMode = value),
        )
    }
}
