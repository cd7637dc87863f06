/*
 * Exposes the view model's undoLastEdit as a no-argument callback.
 */
package com.norvotia.followread.ui.player

internal class SegmentUndoAction(
  private val viewModel: SegmentAdjustmentViewModel
) : () -> Unit {
  override fun invoke() {
    viewModel.undoLastEdit()
  }
}
