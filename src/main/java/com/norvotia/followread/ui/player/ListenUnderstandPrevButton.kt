/*
 * Renders the 56 dp skip-previous button for the coach layout. A tap hands all the playback state
 * it receives to seekByEffectiveDelta with a delta of -1, and layout records the button's window
 * bounds as the prev rect. The composable holds no state of its own: the caller decides enablement
 * through prevEnabled and owns every mutable value passed down.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment

@Composable
fun ListenUnderstandPrevButton(prevEnabled: Boolean, followReadPortraitCoachRects: MutableState<FollowReadPortraitCoachLayoutRects>, effectiveSegments: List<Segment>, segments: List<Segment>, exoPlayer: ExoPlayer, totalDurationSec: Double, viewModel: FollowReadViewModel, uiState: State<FollowReadUiState>, currentPositionSec: MutableState<Double>, pendingJumpFloorSec: MutableState<Double?>) {
    // With prevEnabled false, IconButton ignores taps and draws its disabled look, so the seek
    // never runs.
    IconButton(
        onClick = {
            seekByEffectiveDelta(effectiveSegments, segments, exoPlayer, totalDurationSec, viewModel, uiState, currentPositionSec, pendingJumpFloorSec, -1)
        },
        enabled = prevEnabled,
        modifier = Modifier
            .size(56.dp)
            .onGloballyPositioned {
                // Only prev is replaced; the rects from the other buttons are kept.
                followReadPortraitCoachRects.value = followReadPortraitCoachRects.value.copy(prev = it.boundsInWindow())
            },
    ) {
        // A 28 dp icon inside the 56 dp touch target matches the sizing of the display mode
        // button.
        Icon(
            Icons.Default.SkipPrevious,
            contentDescription = "上一条",
            modifier = Modifier.size(28.dp),
        )
    }
}
