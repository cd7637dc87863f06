/*
 * Supplies the scan button's composable label. It reads the shared scan-running state, so the
 * label recomposes when a scan starts or ends and switches between the searching text and the idle
 * search prompt.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TvScanButtonLabel(
    private val tvScanRunningState: MutableState<Boolean>,
) {
    @Composable
    fun ButtonLabel(@Suppress("UNUSED_PARAMETER") buttonScope: RowScope) {
        Text(if (isTvScanRunning(tvScanRunningState)) "搜索中..." else "搜索设备")
    }
}
