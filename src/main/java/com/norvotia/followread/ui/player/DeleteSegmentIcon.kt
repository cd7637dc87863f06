/*
 * Reusable 20 dp delete icon, tinted with the theme's error color instead of the default content
 * color.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Screen readers announce the content description, since this icon carries no visible text.
 */
internal val DeleteSegmentIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = "删除断句", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
}
