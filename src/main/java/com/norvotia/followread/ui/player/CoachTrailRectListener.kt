/*
 * Callback that stores a Rect it receives, as given, as the fullscreen entry of the shared coach
 * layout state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

class CoachTrailRectListener(private val followReadPortraitCoachRects: MutableState<FollowReadPortraitCoachLayoutRects>) : (Rect) -> Unit {
    override fun invoke(r: Rect) {
        // Only fullscreen is set in the copy of the current value.
        followReadPortraitCoachRects.value = followReadPortraitCoachRects.value.copy(fullscreen = r)
    }
}
