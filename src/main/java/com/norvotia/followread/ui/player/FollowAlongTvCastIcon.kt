/*
 * Holds one composable lambda that draws a white filled TV icon at 24 dp; screen readers announce
 * it with the Chinese label for "cast to TV".
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object FollowAlongTvCastIcon {
  /**
   * Stored once as a val on the object, so every composition that passes it gets the same lambda
   * instance.
   */
  public val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Tv,
            contentDescription = "投到电视",
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}
