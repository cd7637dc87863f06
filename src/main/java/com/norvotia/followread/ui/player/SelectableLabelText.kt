/*
 * Renders a padded label text whose color depends on selection: black when selected, white
 * otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class SelectableLabelText(
    private val selected: Boolean,
    private val label: String,
) {
    /**
     * Declared without operator, so it must be called as invoke() explicitly, from composable
     * code.
     */
    @Composable
    fun invoke() {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) Color.Black else Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
