package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Rect

/** Portrait coach: measured bounds of each step's control; null until measured. */
data class FollowReadPortraitCoachLayoutRects(
    val learningPath: Rect? = null,
    val playbackSettings: Rect? = null,
    val fullscreen: Rect? = null,
    val segmentAdjust: Rect? = null,
    val sentenceList: Rect? = null,
    val textMode: Rect? = null,
    val prev: Rect? = null,
    val playPause: Rect? = null,
    val next: Rect? = null,
    val loopMode: Rect? = null
)
