/*
 * Composable lambda that draws one speed option's label, fixed when it is constructed, with 16 by
 * 10 dp padding in the label-medium style. The text is black when selected, so it reads on the
 * solid white surface that SpeedPanelContent gives that option, and white otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class SpeedLabel(
    private val selected: Boolean,
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = if (selected) Color.Black else Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
