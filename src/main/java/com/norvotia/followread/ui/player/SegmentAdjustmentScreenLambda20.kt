/*
 * Reusable 20 dp right-arrow icon whose content description names the B side, so screen readers
 * can tell it from the other arrow icons.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Untinted, so it follows the surrounding content color.
 */
internal val SegmentAdjustmentScreenLambda20: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowRight, contentDescription = "B 右", modifier = Modifier.size(20.dp))
}
