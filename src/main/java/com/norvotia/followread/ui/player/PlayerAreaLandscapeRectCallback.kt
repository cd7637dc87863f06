/*
 * Turns a layout-coordinates callback into one that reports the landscape button's bounds in
 * window coordinates.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

private class PlayerAreaLandscapeRectCallback(
    private val onLandscapeButtonRect: ((Rect) -> Unit)?,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        // When no receiver is given, the safe call skips evaluating the argument, so no bounds are
        // computed.
        onLandscapeButtonRect?.invoke(c.boundsInWindow())
    }
}
