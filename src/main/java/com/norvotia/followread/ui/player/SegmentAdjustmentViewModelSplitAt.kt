/*
 * Splits at splitSec in one of two ways: the current segment when a list exists, or the whole
 * article by its duration when none does. On success it stores the returned list, selects the
 * piece after the split point and bumps the play request key.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

internal suspend fun runSplitAt(
    vm: SegmentAdjustmentViewModel,
    segments: List<Segment>,
    duration: Double,
    materialId: Long,
    splitSec: Double,
) {
    if (segments.isNotEmpty()) {
        val idx = vm._uiState.value.currentSegmentIndex
        // An out-of-range index aborts before any undo snapshot is pushed.
        if (idx !in segments.indices) return
        // The snapshot is taken before the split, so a failed split still leaves an undo entry.
        vm.pushUndoSnapshot()
        // The split runs whether or not the local copy could be ensured.
        vm.studyRepo.ensureSegmentsInLocal(materialId, segments)
        vm.studyRepo.splitSegmentAt(materialId, idx, splitSec)
            .onSuccess { updated ->
                vm._uiState.value = vm._uiState.value.copy(
                    segments = updated,
                    currentSegmentIndex = (idx + 1).coerceIn(0, updated.size - 1),
                    segmentPlayRequestKey = vm._uiState.value.segmentPlayRequestKey + 1,
                )
            }
        return
    }

    // No segments yet: split the whole article at splitSec.
    if (duration <= 0.0) return
    vm.pushUndoSnapshot()
    vm.studyRepo.splitWholeArticleAt(materialId, duration, splitSec)
        .onSuccess { updated ->
            vm._uiState.value = vm._uiState.value.copy(
                segments = updated,
                currentSegmentIndex = 1.coerceIn(0, updated.size - 1),
                segmentPlayRequestKey = vm._uiState.value.segmentPlayRequestKey + 1,
            )
        }
}
