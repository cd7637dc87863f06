/*
 * Runs as a no-argument callback that hands onChange a copy of settings with only speed swapped
 * for value.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.data.PlaybackSettings

internal class SpeedChangeAction(
    private val onChange: (PlaybackSettings) -> Unit,
    private val settings: PlaybackSettings,
    private val value: String
) : () -> Unit {

    public override fun invoke() {
        onChange(settings.copy(speed = value))
    }
}
