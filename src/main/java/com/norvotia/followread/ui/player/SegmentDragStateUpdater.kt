/*
 * Publishes an in-progress boundary drag into the shared drag state as a triple of segment index,
 * edge and dragged time.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal class SegmentDragStateUpdater(
  private val dragState: MutableState<Triple<Int, BoundaryEdge, Double>?>
) : (Int, BoundaryEdge, Double) -> Unit {
  override fun invoke(i: Int, edge: BoundaryEdge, d: Double) {
    dragState.value = Triple(i, edge, d)
  }
}
