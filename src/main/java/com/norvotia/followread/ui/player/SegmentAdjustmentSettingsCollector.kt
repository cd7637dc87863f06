/*
 * Copies each emitted PlaybackSettings into the view model's UI state, replacing only the
 * playbackSettings field and keeping every other state value.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.data.PlaybackSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SegmentAdjustmentSettingsCollector(
    private val vm: SegmentAdjustmentViewModel,
) : FlowCollector<PlaybackSettings> {
    override suspend fun emit(value: PlaybackSettings) {
        vm._uiState.value = vm._uiState.value.copy(
            playbackSettings = value,
        )
    }
}
