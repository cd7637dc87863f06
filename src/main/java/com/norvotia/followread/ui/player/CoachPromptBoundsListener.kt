/*
 * Layout callback that stores an element's window-space bounds as the segmentAdjust rect in the
 * shared coach layout state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

class CoachPromptBoundsListener(private val followReadPortraitCoachRects: MutableState<FollowReadPortraitCoachLayoutRects>) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Reading the current value before copying keeps the fields that the sibling listeners
        // wrote earlier.
        followReadPortraitCoachRects.value = followReadPortraitCoachRects.value.copy(segmentAdjust = coords.boundsInWindow())
    }
}
