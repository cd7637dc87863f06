/*
 * Click action for one loop mode option. It first stores the mode in the view model, then calls
 * applyFollowReadLoopModeSeek with the same value, segments, total duration and player, and
 * finally increments controlsInteractionKey.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment

internal class SetLoopModeAction(
    private val viewModel: FollowReadViewModel,
    private val value: String,
    private val segments: List<Segment>,
    private val totalDurationSec: Double,
    private val exoPlayer: ExoPlayer,
    private val controlsInteractionKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        viewModel.setLoopMode(value)
        applyFollowReadLoopModeSeek(
            value,
            segments,
            totalDurationSec,
            exoPlayer,
            viewModel,
        )
        controlsInteractionKey.value += 1
    }
}
