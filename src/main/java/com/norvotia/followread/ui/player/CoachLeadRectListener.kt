/*
 * Callback that stores a Rect it receives, as given, as the playbackSettings entry of the shared
 * coach layout state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

class CoachLeadRectListener(private val followReadPortraitCoachRects: MutableState<FollowReadPortraitCoachLayoutRects>) : (Rect) -> Unit {
    override fun invoke(r: Rect) {
        // No coordinate conversion happens here, unlike the listeners that call boundsInWindow.
        followReadPortraitCoachRects.value = followReadPortraitCoachRects.value.copy(playbackSettings = r)
    }
}
