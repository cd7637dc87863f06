/*
 * Layout callback that keeps the top bar's window Y position in shared state and logs its
 * position, height and orientation when the position changes.
 */
package com.norvotia.followread.ui.player

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

import kotlin.math.abs

private class ListenUnderstandScreen33Position(
    private val debugTopBarY: MutableState<Float>,
    private val isLandscape: MutableState<Boolean>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        val y = c.positionInWindow().y
        // Log only on the first position or when it moved by at least 1 px.
        if (debugTopBarY.value.isNaN() || abs(y - debugTopBarY.value) >= 1f) {
            // Storing y makes later calls compare against the last logged position, so a slow
            // drift logs once it totals 1 px.
            debugTopBarY.value = y
            Log.i("FollowReadLayout", "topBarY=$y h=${c.size.height} isLandscape=${isLandscape.value}")
        }
    }
}
