/*
 * Holds one composable lambda that draws the filled skip-next icon in white at 26 dp, labelled in
 * Chinese as "next sentence".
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

internal object ComposableSingletonsFollowAlongScreenKt6 {
  /**
   * The icon and label match the 28 dp skip-next lambda, and only the size differs, so swapping
   * one for the other changes the layout.
   */
  public val `lambda-14`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipNext,
            contentDescription = "下一句",
            modifier = Modifier.size(26.dp),
            tint = Color.White,
        )
    }
}
