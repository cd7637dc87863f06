/*
 * Draws a repeat-count label in black when selected and white otherwise, with the same padding and
 * style as the option label.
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
 * Unlike RepeatCountOptionLabel, this class implements no function type, so it cannot be passed
 * where a composable lambda is expected.
 */
internal class RepeatCountValueLabel(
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
