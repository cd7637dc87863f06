/*
 * Draws one repeat-count choice as text, and as a composable function value it can be passed
 * straight into a slot expecting a composable lambda.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class RepeatCountOptionLabel(
    private val selected: Boolean,
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Selected labels use black text and others white, presumably to contrast with a light or
        // dark background.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) Color.Black else Color.White,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
