/*
 * Each call reads the shared states once and decides on one target index. It calls
 * setCurrentSegmentIndex only when that index differs from the current one and lies within
 * segments, and always with autoPlay false.
 */
package com.norvotia.followread.ui.player

import android.os.SystemClock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.norvotia.followread.api.models.Segment

// Selects the segment matching the preview segment, or else the one under the play/center position,
// unless a manual selection is still locked.
internal suspend fun segmentPreviewSync(
  segments: List<Segment>,
  viewModel: SegmentAdjustmentViewModel,
  effectiveSegments: List<Segment>,
  manualSelectionLockUntilMs: MutableState<Long>,
  previewSegment: MutableState<Segment?>,
  uiState: State<FollowReadUiState>,
  isWholePlaying: MutableState<Boolean>,
  currentPositionSec: MutableState<Double>,
  timeAtCenterSec: MutableState<Double>
) {
  val lockUntil = manualSelectionLockUntilMs.value
  val nowMs = SystemClock.elapsedRealtime()
  // elapsedRealtime is monotonic, so wall-clock changes cannot shorten the lock. For example, with
  // the lock at 5000 and now at 4200, the call returns without changing anything.
  if (nowMs < lockUntil) return
  val preview = previewSegment.value
  // A preview segment takes priority. The return after this block skips position-based sync even
  // when the index is already current.
  if (preview != null) {
    val idx = segments.indexOfFirst { it.id == preview.id }.takeIf { it >= 0 }
      ?: uiState.value.currentSegmentIndex
    if (idx != uiState.value.currentSegmentIndex && idx in segments.indices) {
      viewModel.setCurrentSegmentIndex(idx, autoPlay = false)
    }
    return
  }
  val syncPlaying = isWholePlaying.value
  // While whole playback runs, the playback position decides; otherwise the time under the
  // waveform center does.
  val playPos = if (syncPlaying) currentPositionSec.value else timeAtCenterSec.value
  val effective = effectiveSegments
  // Each interval is half-open, so a position exactly on a shared boundary, such as 3.0 between
  // [0,3) and [3,6), picks the later segment. A position in no segment keeps the current index.
  val syncIdx = effective.indexOfFirst { playPos >= it.startSec && playPos < it.endSec }
  val newIdx = if (syncIdx >= 0)
    // The match is found in effectiveSegments but the index set is into segments, so it is
    // translated by id; if the id is missing, the current index is kept.
    segments.indexOfFirst { it.id == effective[syncIdx].id }.takeIf { it >= 0 }
      ?: uiState.value.currentSegmentIndex
  else
    uiState.value.currentSegmentIndex
  if (newIdx != uiState.value.currentSegmentIndex && newIdx in segments.indices) {
    viewModel.setCurrentSegmentIndex(newIdx, autoPlay = false)
  }
}
