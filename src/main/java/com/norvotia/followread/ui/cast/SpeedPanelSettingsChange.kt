/*
 * Stores the new playback settings in the shared remote state and passes their speed to the
 * dubbing view model when one is present.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.ui.player.DubbingViewModel

/** Applies changed TV remote playback settings for [TvCastScreen]. */
internal class SpeedPanelSettingsChange(
    private val dubbingViewModel: DubbingViewModel?,
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
) : (PlaybackSettings) -> Unit {
    override fun invoke(new: PlaybackSettings) {
        tvRemoteSettings.value = new
        // The speed string is passed as it is. With no view model, only the state changes.
        dubbingViewModel?.setSpeed(new.speed)
    }
}
