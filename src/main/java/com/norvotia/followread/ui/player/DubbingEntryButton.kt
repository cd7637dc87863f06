package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon is this lambda's only content, so its description gives the accessible label.
 */
internal val dubbingEntryIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Mic, contentDescription = "配音实战",
        modifier = Modifier.size(28.dp)
    )
}
