package com.norvotia.followread.ui.player

import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment

/**
 * After a loop-mode change, puts the player on a segment the new mode loops: "sentence" keeps the
 * current segment and restarts it, "favorite" moves to the first not-proficient segment unless the
 * current one is. "article" leaves the position alone.
 */
internal fun applyFollowReadLoopModeSeek(
    mode: String,
    segments: List<Segment>,
    totalDurationSec: Double,
    exoPlayer: ExoPlayer,
    viewModel: FollowReadViewModel,
) {
    if (segments.isEmpty()) return
    val current = segments.getOrNull(viewModel.uiState.value.currentSegmentIndex)
    val target = when (mode) {
        "sentence" -> current ?: segments.first()
        "favorite" -> if (current?.isNotProficient == true) current else segments.firstOrNull { it.isNotProficient }
        else -> null
    } ?: return
    val targetSec = if (totalDurationSec > 0) target.startSec.coerceIn(0.0, totalDurationSec) else target.startSec
    exoPlayer.seekTo((targetSec * 1000).toLong())
    viewModel.setCurrentSegmentIndex(segments.indexOfFirst { it.id == target.id }, autoPlay = false)
}
