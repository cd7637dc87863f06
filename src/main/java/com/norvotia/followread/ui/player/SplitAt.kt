/*
 * Splits at splitSec seconds: the current segment when segments exist, otherwise the whole article
 * by its duration. Both paths push an undo snapshot first. On success they replace the segments,
 * select the piece after the split and bump the play request key.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

private class SplitAt(
    private val segments: List<Segment>,
    private val duration: Double,
    private val model: FollowReadViewModel,
    private val materialId: Long,
    private val splitSec: Double
) {
    suspend inline operator fun invoke() {
        if (segments.isNotEmpty()) {
            val i = model._uiState.value.currentSegmentIndex
            // An out-of-range current index returns before any snapshot or repository write.
            if (i !in segments.indices) return
            model.pushUndoSnapshot()
            model.studyRepo.ensureSegmentsInLocal(materialId, segments)
            val r = model.studyRepo.splitSegmentAt(materialId, i, splitSec)
            r.onSuccess { list ->
                model._uiState.value = model._uiState.value.copy(
                    segments = list,
                    currentSegmentIndex = (i + 1).coerceIn(0, list.lastIndex),
                    segmentPlayRequestKey = model._uiState.value.segmentPlayRequestKey + 1,
                )
            }
            return
        }
        // A non-positive duration leaves nothing to split, so no snapshot is taken.
        if (duration <= 0) return
        model.pushUndoSnapshot()
        val r = model.studyRepo.splitWholeArticleAt(materialId, duration, splitSec)
        r.onSuccess { list ->
            model._uiState.value = model._uiState.value.copy(
                segments = list,
                currentSegmentIndex = 1.coerceIn(0, list.lastIndex),
                segmentPlayRequestKey = model._uiState.value.segmentPlayRequestKey + 1,
            )
        }
    }
}
