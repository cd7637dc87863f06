/*
 * Holds one composable lambda that draws the outlined tune icon in white at 24 dp, labelled in
 * Chinese as playback settings for screen readers.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFollowAlongScreenKt2 {
  /**
   * This uses the outlined style, while the other icons in this package are filled.
   */
  public val `lambda-10`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Tune,
            contentDescription = "播放设置",
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}
