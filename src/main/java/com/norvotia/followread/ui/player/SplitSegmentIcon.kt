/*
 * Reusable 20 dp scissors icon, untinted, so it follows the surrounding content color.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A plain no-argument composable lambda, so it can be passed straight into an icon slot.
 */
internal val SplitSegmentIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ContentCut, contentDescription = "分割", modifier = Modifier.size(20.dp))
}
