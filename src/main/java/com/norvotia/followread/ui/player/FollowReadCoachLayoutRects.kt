package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Rect

/** Coach overlay: measured bounds of each step's control; null until measured. */
data class FollowReadCoachLayoutRects(
    val back: Rect? = null,
    val tv: Rect? = null,
    val playPause: Rect? = null,
    val prevNext: Rect? = null,
    val subtitleMode: Rect? = null
)
