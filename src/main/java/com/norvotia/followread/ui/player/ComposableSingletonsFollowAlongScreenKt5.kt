/*
 * Holds one composable lambda that draws the filled play-circle icon at 28 dp, labelled in Chinese
 * as "play my follow-read recording".
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFollowAlongScreenKt5 {
  /**
   * Like the headphones icon, it has no tint and takes its color from the surrounding content
   * color.
   */
  public val `lambda-13`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PlayCircle,
            contentDescription = "播放我的跟读",
            modifier = Modifier.size(28.dp),
        )
    }
}
