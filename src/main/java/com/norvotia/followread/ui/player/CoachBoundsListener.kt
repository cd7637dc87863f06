/*
 * Layout callback that stores an element's window-space bounds as the learningPath rect in the
 * shared coach layout state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

class CoachBoundsListener(private val followReadPortraitCoachRects: MutableState<FollowReadPortraitCoachLayoutRects>) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Builds the new value from the current one with copy, so rects stored by the other coach
        // listeners are carried over.
        followReadPortraitCoachRects.value = followReadPortraitCoachRects.value.copy(learningPath = coords.boundsInWindow())
    }
}
