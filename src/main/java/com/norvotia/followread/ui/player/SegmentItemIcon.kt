/*
 * Draws a star for a segment: filled and amber when isNotProficient is true, and outlined in the
 * theme's outline colour otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.norvotia.followread.api.models.Segment

private class SegmentItemIcon(private val segment: Segment) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // One flag drives both the shape and the tint, so the two always change together.
        Icon(
            imageVector = if (segment.isNotProficient) Icons.Filled.Star else Icons.Outlined.Star,
            contentDescription = "收藏",
            tint = if (segment.isNotProficient) Color(0xFFFFB300) else MaterialTheme.colorScheme.outline,
        )
    }
}
