/*
 * Callback that forwards each new PlaybackSettings value to setTvRemoteSettings together with the
 * held tvRemoteSettings state.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import com.norvotia.followread.data.PlaybackSettings

internal class TvRemoteSettingsSetter(
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
) : (PlaybackSettings) -> Unit {
    override fun invoke(s: PlaybackSettings) {
        setTvRemoteSettings(tvRemoteSettings, s)
    }
}
