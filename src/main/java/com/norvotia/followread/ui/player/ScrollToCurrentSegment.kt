/*
 * Animates the list to the current sentence's item, and does nothing when there are no sentences.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.norvotia.followread.api.models.Segment

/** 滚动到当前句 */
internal suspend fun scrollToCurrentSegment(
    effectiveSegments: List<Segment>,
    listState: LazyListState,
    uiState: State<FollowReadUiState>
) {
    if (effectiveSegments.isEmpty()) return
    val segCount = effectiveSegments.size
    val curIdx = uiState.value.currentSegmentIndex
    // An index outside the list, such as -1 or 5 with five sentences, leaves the scroll position
    // unchanged.
    if (curIdx in 0 until segCount) {
        listState.animateScrollToItem(uiState.value.currentSegmentIndex)
    }
}
