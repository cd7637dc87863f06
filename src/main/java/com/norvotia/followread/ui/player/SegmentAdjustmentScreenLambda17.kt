/*
 * Reusable 20 dp left-arrow icon whose content description names the A side, so screen readers can
 * tell it from the other arrow icons.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Untinted, so it follows the surrounding content color.
 */
internal val SegmentAdjustmentScreenLambda17: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "A 左", modifier = Modifier.size(20.dp))
}
