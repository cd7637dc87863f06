package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Rect

/** 各工具区域的位置。 */
data class FollowAlongCoachLayoutRects(
    val back: Rect? = null,
    val tv: Rect? = null,
    val prevNext: Rect? = null,
    val original: Rect? = null,
    val record: Rect? = null,
    val playMine: Rect? = null,
)
