/*
 * Layout callback that stores the element's window bounds as the sentence-list rectangle in the
 * shared coach layout state.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/**
 * 将元素在窗口中的边界写入教练层布局矩形。
 */
internal class CoachRectsBoundsUpdater(
    private val coachRects: androidx.compose.runtime.MutableState<FollowReadPortraitCoachLayoutRects>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Copying keeps the other rectangles in the state unchanged.
        coachRects.value = coachRects.value.copy(sentenceList = coordinates.boundsInWindow())
    }
}
