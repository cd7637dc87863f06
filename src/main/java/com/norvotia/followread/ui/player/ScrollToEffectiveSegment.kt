/*
 * Animates the lazy list to the item at the current effective segment index.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.lazy.LazyListState
import com.norvotia.followread.api.models.Segment

suspend fun scrollToEffectiveSegment(effectiveSegments: List<Segment>, currentEffIdx: Int, listState: LazyListState) {
    // An empty list or an out-of-range index, such as -1, leaves the scroll position unchanged.
    if (effectiveSegments.isNotEmpty() && currentEffIdx in effectiveSegments.indices) {
        listState.animateScrollToItem(currentEffIdx)
    }
}
