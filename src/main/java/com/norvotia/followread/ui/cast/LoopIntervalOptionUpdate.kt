/*
 * Builds the update for one loop-interval choice: a copy of the captured settings with only
 * loopInterval replaced, handed to the change callback.
 */
package com.norvotia.followread.ui.cast

import com.norvotia.followread.data.PlaybackSettings

internal class LoopIntervalOptionUpdate(
    private val onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    private val tvRemoteSettings: PlaybackSettings,
    private val value: String,
) : Function0<Unit> {
    override fun invoke() {
        onTvRemoteSettingsChange(
            tvRemoteSettings.copy(loopInterval = value),
        )
    }
}
