/*
 * Renders a segment's play indicator glyph: a white square while that segment plays, otherwise a
 * triangle in the theme's onSurface color.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class PlayIndicatorText(
    private val playingThis: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = if (playingThis) "■" else "▶",
            style = MaterialTheme.typography.titleMedium,
            color = if (playingThis) Color.White else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp)
        )
    }
}
