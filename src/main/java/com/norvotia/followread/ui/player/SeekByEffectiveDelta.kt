package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment

/**
 * Moves [delta] effective segments from the one that holds the current position (clamped to the
 * first and last), seeks the player to its start and selects it without a play request. The jump
 * floor keeps stale position callbacks from pulling the position back.
 */
internal fun seekByEffectiveDelta(
    effectiveSegments: List<Segment>,
    segments: List<Segment>,
    exoPlayer: ExoPlayer,
    totalDurationSec: Double,
    viewModel: FollowReadViewModel,
    uiState: State<FollowReadUiState>,
    currentPositionSec: MutableState<Double>,
    pendingJumpFloorSec: MutableState<Double?>,
    delta: Int,
) {
    if (effectiveSegments.isEmpty()) return
    val currentIdx = seekToSegmentIndex(segments, effectiveSegments, currentPositionSec.value)
    val currentId = segments.getOrNull(currentIdx)?.id
    val pos = effectiveSegments.indexOfFirst { it.id == currentId }
    val target = effectiveSegments[(pos + delta).coerceIn(0, effectiveSegments.size - 1)]
    val targetSec = if (totalDurationSec > 0) target.startSec.coerceIn(0.0, totalDurationSec) else target.startSec
    pendingJumpFloorSec.value = targetSec
    currentPositionSec.value = targetSec
    exoPlayer.seekTo((targetSec * 1000).toLong())
    val idx = segments.indexOfFirst { it.id == target.id }
    if (idx >= 0) viewModel.setCurrentSegmentIndex(idx, autoPlay = false)
}
