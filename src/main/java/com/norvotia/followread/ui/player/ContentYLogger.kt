/*
 * Layout callback that tracks the content's Y position in the window and logs it together with the
 * height, the top padding and the orientation.
 */
package com.norvotia.followread.ui.player

import android.util.Log
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import kotlin.math.abs

// 只在 contentY 首次获得或变化至少 1px 时写 logcat，避免每次布局都刷屏。
class ContentYLogger(
    private val padding: PaddingValues,
    private val debugContentY: MutableState<Float>,
    private val isLandscape: MutableState<Boolean>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        val y = coords.positionInWindow().y
        // NaN marks "no reading yet". For example, a stored 120.0 and a new 120.6 differ by only
        // 0.6, so nothing is written or logged.
        if (debugContentY.value.isNaN() || abs(y - debugContentY.value) >= 1f) {
            // The stored value moves only when a log line is written, so slow drifts below 1px
            // still add up until they trigger one.
            debugContentY.value = y
            Log.i(
                "FollowReadLayout",
                "contentY=$y h=${coords.size.height} padTop=${padding.calculateTopPadding()} isLandscape=${isLandscape.value}"
            )
        }
    }
}
