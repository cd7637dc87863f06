/*
 * Finishes the TV remote options by setting the shared visibility state to false.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class TvRemoteOptionsDoneAction(
    private val showTvPlaybackSettingsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTvPlaybackSettingsState.value = false
    }
}
