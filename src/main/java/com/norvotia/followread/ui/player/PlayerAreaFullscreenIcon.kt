/*
 * Draws the white fullscreen toggle icon. It shows the exit glyph while in landscape and the enter
 * glyph otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun PlayerAreaFullscreenIcon(isLandscape: Boolean) {
    Icon(
        imageVector = if (isLandscape) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
        contentDescription = if (isLandscape) "退出横屏" else "横屏播放",
        tint = Color.White,
    )
}
