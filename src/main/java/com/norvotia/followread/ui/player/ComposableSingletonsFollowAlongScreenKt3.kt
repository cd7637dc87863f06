/*
 * Holds one composable lambda that draws the filled skip-previous icon in white at 26 dp, labelled
 * in Chinese as "previous sentence".
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFollowAlongScreenKt3 {
  /**
   * At 26 dp it is the same size as the 26 dp skip-next lambda, not the 28 dp one, so change both
   * together to keep the pair even.
   */
  public val `lambda-11`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SkipPrevious,
            contentDescription = "上一句",
            modifier = Modifier.size(26.dp),
            tint = Color.White,
        )
    }
}
