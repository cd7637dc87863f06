/*
 * Wires tap gestures on one segment row to the player screen's shared state. A double tap stops
 * whole-track playback and starts a preview of this segment from its start. A single tap selects
 * the segment by index and moves the slider, leaving playback alone. All effects go through the
 * passed state holders, the ExoPlayer and the view model.
 */
package com.norvotia.followread.ui.player

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment

import kotlin.ranges.coerceAtLeast

internal suspend fun PointerInputScope.detectSegmentTaps(
    exoPlayer: ExoPlayer,
    seg: Segment,
    isWholePlayingState: MutableState<Boolean>,
    sliderSeekedSecState: MutableState<Double?>,
    previewSegmentState: MutableState<Segment?>,
    isPreviewPlayingState: MutableState<Boolean>,
    viewModel: SegmentAdjustmentViewModel,
    idx: Int,
    manualSelectionLockUntilMsState: MutableState<Long>
) {
    // Because onDoubleTap is set, a single tap is reported only after the double-tap timeout
    // passes. The preview seek turns seconds into milliseconds and clamps at zero: startSec 2.5
    // gives 2500 ms, and -0.1 gives 0. The single tap stores elapsedRealtime plus 800 ms so that
    // code reading the same clock can hold off automatic selection.
    detectTapGestures(
        onDoubleTap = {
            // Double tap: stop whole playback and preview this segment from its start
            isWholePlayingState.value = false
            exoPlayer.pause()
            sliderSeekedSecState.value = seg.startSec
            previewSegmentState.value = seg
            isPreviewPlayingState.value = true
            val startMs = (seg.startSec * 1000).toLong().coerceAtLeast(0L)
            exoPlayer.seekTo(startMs)
            exoPlayer.playWhenReady = true
        },
        onTap = {
            // Single tap: select this segment and briefly lock out automatic selection changes
            manualSelectionLockUntilMsState.value = SystemClock.elapsedRealtime() + 800L
            sliderSeekedSecState.value = seg.startSec
            viewModel.setCurrentSegmentIndex(idx, false)
        }
    )
}
