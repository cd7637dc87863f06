/*
 * Draws the 20 dp preview toggle icon in the primary tint, showing pause while whole playback is
 * on and play otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.ui.theme.AppVisualTokens

@Composable
internal fun SegmentPreviewIcon(isWholePlayingState: MutableState<Boolean>) {
  // Reading through the delegate subscribes this composable to the state, so the icon recomposes
  // when whole playback starts or stops.
  val isWholePlaying by isWholePlayingState
  // The content description switches between two strings in step with the image, so the announced
  // label follows the shown icon.
  Icon(
    imageVector = if (isWholePlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
    contentDescription = if (isWholePlaying) "\u6682\u505c\u9884\u89c8" else "\u5f00\u59cb\u9884\u89c8",
    modifier = Modifier.size(20.dp),
    tint = AppVisualTokens.primary
  )
}
