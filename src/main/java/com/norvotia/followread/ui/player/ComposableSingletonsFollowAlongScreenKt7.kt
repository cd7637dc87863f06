/*
 * Holds one composable lambda that draws a white filled back arrow labelled in Chinese as "back".
 * It has no size modifier, so Icon uses its default 24 dp.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsFollowAlongScreenKt7 {
  /**
   * It draws at the same size as the back arrow that sets 24 dp explicitly.
   */
  public val `lambda-15`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "返回",
            tint = Color.White,
        )
    }
}
