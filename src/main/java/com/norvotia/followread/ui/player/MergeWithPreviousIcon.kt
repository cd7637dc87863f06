/*
 * Reusable 20 dp fast-rewind icon with no tint given, so Icon falls back to the surrounding
 * content color.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A plain no-argument composable lambda, so it can be passed straight into an icon slot.
 */
internal val MergeWithPreviousIcon: @Composable () -> Unit = {
    Icon(Icons.Default.FastRewind, contentDescription = "前句合并", modifier = Modifier.size(20.dp))
}
