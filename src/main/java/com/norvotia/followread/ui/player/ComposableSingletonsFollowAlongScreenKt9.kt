/*
 * Holds one composable lambda that draws a white filled back arrow at Icon's default 24 dp,
 * labelled in Chinese as "back".
 */
package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsFollowAlongScreenKt9 {
  /**
   * It draws the same as the back-arrow lambda that also has no size modifier.
   */
  public val `lambda-2`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "返回",
            tint = Color.White,
        )
    }
}
