/*
 * Ends segment adjustment mode, restoring the saved segment list when one exists and clearing the
 * undo stack.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

private class CancelAdjustment(
    private val original: List<Segment>?,
    private val restoredIndex: Int?,
    private val model: FollowReadViewModel,
    private val materialId: Long
) {
    suspend inline operator fun invoke() {
        val orig = original
        val index = restoredIndex
        // With no usable saved list, only the mode flags and undo history are reset; storage is
        // untouched.
        if (orig == null || index == null || orig.isEmpty()) {
            model._uiState.value = model._uiState.value.copy(
                isAdjustmentMode = false,
                canUndoEdit = false,
            )
            model.undoStack.clear()
            return
        }
        val result = model.studyRepo.overwriteLocalSegments(materialId, orig)
        // On failure nothing changes, so adjustment mode and the undo history remain as they were.
        if (result.isSuccess) {
            model._uiState.value = model._uiState.value.copy(
                segments = orig,
                currentSegmentIndex = index.coerceIn(0, orig.size - 1),
                segmentPlayRequestKey = model._uiState.value.segmentPlayRequestKey + 1,
                isAdjustmentMode = false,
                canUndoEdit = false,
            )
            model.undoStack.clear()
        }
    }
}
