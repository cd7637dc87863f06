/*
 * Draws the 24 dp rewind icon for the previous-segment button, white when enabled and white at 38%
 * alpha when disabled; clicks are handled elsewhere.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PrevRewindIcon(
    prevEnabled: Boolean,
) {
    Icon(
        Icons.Filled.FastRewind,
        contentDescription = "上一句",
        modifier = Modifier.size(24.dp),
        tint = if (prevEnabled) {
            Color.White
        } else {
            Color.White.copy(alpha = 0.38f)
        },
    )
}
