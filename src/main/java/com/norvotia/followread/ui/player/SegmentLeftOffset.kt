/*
 * Supplies a Compose offset callback that places content at leftX pixels horizontally, truncated
 * toward zero, with no vertical shift.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class SegmentLeftOffset(private val leftX: Float) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // left：直接取起点横坐标
        val xPx = leftX.toInt()
        return IntOffset(xPx, 0)
    }
}
