/*
 * Button content laid out left to right in the caller's row: an 18 dp camera icon, an 8 dp gap,
 * then a Chinese text label.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val TakePhotoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("拍照")
}
