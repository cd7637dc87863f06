/*
 * Layout callback that stores the window-space bounds of the previous/next controls in the shared
 * coach layout rects state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class CoachRectsBoundsThird(
    private val followReadCoachRects: MutableState<FollowReadCoachLayoutRects>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(
        lc: LayoutCoordinates,
    ) {
        // Copying the current value keeps every other rect as it is; each call replaces prevNext
        // with the latest bounds.
        followReadCoachRects.value =
            followReadCoachRects.value.copy(prevNext = lc.boundsInWindow())
    }
}
