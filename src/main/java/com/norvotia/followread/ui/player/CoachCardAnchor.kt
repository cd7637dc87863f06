package com.norvotia.followread.ui.player

/**
 * Three coach card anchors: top center, top end, bottom center.
 */
internal enum class CoachCardAnchor {
    TopCenter,
    TopEnd,
    BottomCenter,
}
