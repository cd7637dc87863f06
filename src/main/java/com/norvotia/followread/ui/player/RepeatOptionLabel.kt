/*
 * Composable lambda that draws one repeat option's label, with its text and selection fixed when
 * it is constructed. The text has 12 dp horizontal and 8 dp vertical padding and uses the
 * label-medium style. It is black when selected and white otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class RepeatOptionLabel(
    private val selected: Boolean,
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) Color.Black else Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
