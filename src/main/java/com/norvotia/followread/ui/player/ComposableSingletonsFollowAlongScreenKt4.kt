/*
 * Holds one composable lambda that draws the filled headphones icon at 28 dp, labelled in Chinese
 * as "play original audio".
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFollowAlongScreenKt4 {
  /**
   * No tint is passed, so Icon uses the current content color and the enclosing button decides how
   * it looks.
   */
  public val `lambda-12`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Headphones,
            contentDescription = "播放原音",
            modifier = Modifier.size(28.dp),
        )
    }
}
