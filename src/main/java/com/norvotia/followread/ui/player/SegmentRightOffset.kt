/*
 * Supplies a Compose offset callback that puts an element's left edge 14 pixels before rightX, so
 * its right edge sits at rightX; the density argument is not used.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class SegmentRightOffset(private val rightX: Float) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // 右对齐：从 rightX 向左偏移一个按钮宽度
        val buttonWidthPx = 14
        // Example: rightX 100.7 gives 86.7, which truncates to 86.
        val xPx = (rightX - buttonWidthPx).toInt()
        return IntOffset(xPx, 0)
    }
}
