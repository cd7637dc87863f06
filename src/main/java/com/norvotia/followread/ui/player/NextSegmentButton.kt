/*
 * Draws a 56 dp skip-next icon button that passes each click to seekByEffectiveDelta with a delta
 * of 1. The call also gets the effective and full segment lists, the player, the view model, the
 * UI state, and the shared position and pending jump-floor state. The caller decides whether the
 * button can be pressed, and each layout pass stores its window bounds as the next rect in the
 * shared coach rects.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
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

/**
 * All inputs are captured at construction, so a changed enabled flag or segment list needs a new
 * instance.
 */
internal class NextSegmentButton(
    private val nextEnabled: Boolean,
    private val coachRects: MutableState<FollowReadPortraitCoachLayoutRects>,
    private val effectiveSegments: List<Segment>,
    private val segments: List<Segment>,
    private val exoPlayer: ExoPlayer,
    private val totalDurationSec: Double,
    private val viewModel: FollowReadViewModel,
    private val uiState: State<FollowReadUiState>,
    private val currentPositionSec: MutableState<Double>,
    private val pendingJumpFloorSec: MutableState<Double?>,
) {
    @Composable
    operator fun invoke() {
        // The copy() below keeps the other coach rects, and the bounds are rewritten on every
        // layout pass.
        IconButton(
            onClick = {
                seekByEffectiveDelta(effectiveSegments, segments, exoPlayer, totalDurationSec, viewModel, uiState, currentPositionSec, pendingJumpFloorSec, 1)
            },
            enabled = nextEnabled,
            modifier = Modifier
                .size(56.dp)
                .onGloballyPositioned { coordinates ->
                    // Record the button bounds for the portrait coach-mark overlay
                    coachRects.value = coachRects.value.copy(
                        next = coordinates.boundsInWindow(),
                    )
                },
        ) {
            // The content description gives the icon its accessibility label.
            Icon(
                Icons.Default.SkipNext,
                contentDescription = "下一条",
                modifier = Modifier.size(28.dp),
            )
        }
    }
}
