/*
 * Renders a category label as small white semibold text with 6 dp horizontal and 2 dp vertical
 * padding and no background of its own.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ThemeContentTag(displayTag: String) {
    // With softWrap off and maxLines at 1, a long label stays on one line and ends in an ellipsis
    // when it overflows.
    Text(
        text = displayTag,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}
