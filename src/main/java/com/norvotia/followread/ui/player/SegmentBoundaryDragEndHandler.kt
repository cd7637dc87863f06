/*
 * Ends a boundary drag. It snaps the dropped time to silence using the current waveform peaks,
 * then maps index i from the effective segment list back to the original segments by id. It
 * updates the view model at that index and finally clears the shared drag state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.audio.WaveformPeakResult

internal class SegmentBoundaryDragEndHandler(
  private val totalDurationSec: Double,
  private val segments: List<Segment>,
  private val viewModel: SegmentAdjustmentViewModel,
  private val waveformPeakResult: MutableState<WaveformPeakResult?>,
  private val effectiveSegments: List<Segment>,
  private val dragState: MutableState<Triple<Int, BoundaryEdge, Double>?>
) : (Int, BoundaryEdge, Double) -> Unit {
  override fun invoke(i: Int, edge: BoundaryEdge, d: Double) {
    val peakResult = waveformPeakResult.value
    val snapped = snapToSilence(peakResult?.peaks, totalDurationSec, d)
    // If i falls outside effectiveSegments, or its id matches nothing in segments, origIdx is -1.
    // The boundary is then left unchanged, but the drag state is still cleared below.
    val origIdx = segments.indexOfFirst { it.id == effectiveSegments.getOrNull(i)?.id }
    if (origIdx >= 0) {
      viewModel.updateSegmentBoundary(origIdx, edge, snapped)
    }
    dragState.value = null
  }
}
