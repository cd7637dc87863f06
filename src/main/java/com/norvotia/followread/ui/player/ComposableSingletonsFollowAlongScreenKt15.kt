/*
 * Holds one composable lambda that draws a white filled back arrow at 24 dp; screen readers
 * announce it with the Chinese label for "back".
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFollowAlongScreenKt15 {
  /**
   * The fixed white tint overrides the content color of whatever container hosts this icon.
   */
  public val `lambda-8`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}
