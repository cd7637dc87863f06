/*
 * Copies each PlaybackSettings value that a flow emits into a Compose MutableState, so collecting
 * the flow keeps that state current.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.flow.FlowCollector

internal class DubbingSettingsCollector(
    private val dubbingPlaybackSettings: MutableState<PlaybackSettings>,
) : FlowCollector<PlaybackSettings> {
    override suspend fun emit(value: PlaybackSettings) {
        dubbingPlaybackSettings.value = value
    }
}
