/*
 * Caption for one text-mode option: a labelMedium Text padded 12 dp horizontally and 8 dp
 * vertically, black when selected and white otherwise.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A plain class with an operator invoke, so callers write TextModeOptionLabel(selected, label)()
 * inside composable content.
 */
internal class TextModeOptionLabel(
    private val selected: Boolean,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = label,
            color = if (selected) Color.Black else Color.White,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
