/*
 * Holds one composable lambda that draws a white filled fullscreen icon at Icon's default 24 dp,
 * labelled in Chinese as "landscape playback".
 */
package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsFollowAlongScreenKt8 {
  /**
   * The tint is fixed to white whatever the surrounding content color is.
   */
  public val `lambda-16`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Fullscreen,
            contentDescription = "横屏播放",
            tint = Color.White,
        )
    }
}
