/*
 * Leaves adjustment mode, writing a saved segment list back to local storage and UI state when one
 * exists, then clearing the undo stack.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

internal suspend fun runCancelAdjustment(
    vm: SegmentAdjustmentViewModel,
    original: List<Segment>?,
    restoredIndex: Int?,
    materialId: Long,
) {
    // With nothing to restore, the mode is simply switched off and storage is left untouched.
    if (original == null || restoredIndex == null || original.isEmpty()) {
        vm._uiState.value = vm._uiState.value.copy(isAdjustmentMode = false)
        vm.undoStack.clear()
        return
    }
    val putRes = vm.studyRepo.overwriteLocalSegments(materialId, original)
    // On a failed overwrite nothing changes: the mode stays on and the undo stack is kept.
    if (putRes.isSuccess) {
        // The restored index is clamped into range, so with 3 segments an index of 7 becomes 2.
        vm._uiState.value = vm._uiState.value.copy(
            segments = original,
            currentSegmentIndex = restoredIndex.coerceIn(0, original.size - 1),
            segmentPlayRequestKey = vm._uiState.value.segmentPlayRequestKey + 1,
            isAdjustmentMode = false,
        )
        vm.undoStack.clear()
    }
}
