/*
 * Shows the segment's text centered in white titleMedium style, with 16 dp horizontal and 8 dp
 * vertical padding. A fixed placeholder string is shown when the text is empty.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.Segment

@Composable
internal fun SegmentText(currentSegment: Segment) {
    Text(
        text = currentSegment.text.ifEmpty { "（无字幕）" },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
    )
}
