/*
 * Holds one composable lambda that draws the filled skip-next icon in white at 28 dp; screen
 * readers announce it with the Chinese label for "next sentence".
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFollowAlongScreenKt14 {
  /**
   * Because the lambda is stored once in an object, every caller gets the same instance.
   */
  public val `lambda-7`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipNext,
            contentDescription = "下一句",
            modifier = Modifier.size(28.dp),
            tint = Color.White,
        )
    }
}
