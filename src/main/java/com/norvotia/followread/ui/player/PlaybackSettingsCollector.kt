/*
 * Copies each emitted playback settings value into the view model's UI state, leaving every other
 * state field unchanged.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.flow.FlowCollector

private class PlaybackSettingsCollector(
    private val model: FollowReadViewModel
) : FlowCollector<PlaybackSettings> {
    override suspend fun emit(settings: PlaybackSettings) {
        model._uiState.value = model._uiState.value.copy(
            playbackSettings = settings,
        )
    }
}
