/*
 * Draws a 20 dp outlined edit icon with an accessibility label. It uses the theme's primary tint
 * for the current row and the caption tint otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.ui.theme.AppVisualTokens

// 编辑字幕图标组件
@Composable
internal fun EditCaptionIcon(isCurrent: Boolean) {
    // isCurrent changes only the tint, never the size or description.
    val iconColor = if (isCurrent) AppVisualTokens.primary else AppVisualTokens.caption
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = "编辑字幕",
        modifier = Modifier.size(20.dp),
        tint = iconColor
    )
}
