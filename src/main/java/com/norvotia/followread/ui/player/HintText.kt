/*
 * Shows a hint string as medium body text in the theme's on-surface-variant colour, padded 12 dp
 * on every side.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

@Composable
internal fun HintText(
    hint: String,
) {
    Text(
        hint,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(12.dp),
    )
}
