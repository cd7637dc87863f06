/*
 * Click handler for the seek-forward control. It passes a delta of 1 to seekByEffectiveDelta,
 * together with the segment lists, total duration and shared position state. It then resumes
 * playback unless adjustment mode is on, and bumps the shared interaction counter.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment

internal class ListenUnderstandSeekForward(
    private val exoPlayer: ExoPlayer,
    private val effectiveSegments: List<Segment>,
    private val segments: List<Segment>,
    private val totalDurationSec: Double,
    private val viewModel: FollowReadViewModel,
    private val uiState: State<FollowReadUiState>,
    private val currentPositionSec: MutableState<Double>,
    private val pendingJumpFloorSec: MutableState<Double?>,
    private val controlsInteractionKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        seekByEffectiveDelta(
            effectiveSegments,
            segments,
            exoPlayer,
            totalDurationSec,
            viewModel,
            uiState,
            currentPositionSec,
            pendingJumpFloorSec,
            1,
        )
        // In adjustment mode the seek happens but playback is not forced on.
        if (!uiState.value.isAdjustmentMode) {
            exoPlayer.playWhenReady = true
            exoPlayer.play()
        }
        // Incremented on every press, whether or not playback was started.
        controlsInteractionKey.value++
    }
}
