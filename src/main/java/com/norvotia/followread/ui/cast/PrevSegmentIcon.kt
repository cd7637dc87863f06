/*
 * Draws the rewind icon for the previous-segment control. It is full white only when both segment
 * lists are non-empty and curEffIdx is non-negative, and dimmed to 0.38 alpha otherwise. These are
 * the same conditions under which PrevSegmentClickAction returns early.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.Segment

internal class PrevSegmentIcon(
    private val segments: List<Segment>,
    private val effectiveSegments: List<Segment>,
    private val curEffIdx: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val nextEnabled = segments.isNotEmpty() && effectiveSegments.isNotEmpty() && curEffIdx >= 0
        Icon(
            Icons.Filled.FastRewind,
            contentDescription = "上一句",
            modifier = Modifier.size(24.dp),
            tint = if (nextEnabled) Color.White else Color.White.copy(alpha = 0.38f),
        )
    }
}
