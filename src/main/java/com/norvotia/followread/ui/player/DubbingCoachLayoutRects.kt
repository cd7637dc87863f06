package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Rect

/**
 * Optional Compose bounding rectangles for the dubbing coach targets; a target with no bounds yet
 * stays null.
 */
data class DubbingCoachLayoutRects(
    val back: Rect? = null,
    val micRow: Rect? = null,
    val preview: Rect? = null,
    val centerPlay: Rect? = null,
    val centerExport: Rect? = null,
    val restart: Rect? = null,
    val tv: Rect? = null,
)
