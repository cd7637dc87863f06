/*
 * Function object that hides the TV playback settings by writing false to the MutableState it is
 * given.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class TvPlaybackSettingsDismiss(
    private val showTvPlaybackSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTvPlaybackSettings.value = false
    }
}
