/*
 * Draws the 20 dp undo icon. It is tinted primary when the UI state allows undoing an edit, and
 * otherwise uses the on-surface-variant color at 0.4 alpha.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.ui.theme.AppVisualTokens

@Composable
internal fun SegmentUndoIcon(uiState: State<FollowReadUiState>) {
  // The delegated read subscribes to uiState, so the tint refreshes when canUndoEdit changes.
  val state by uiState
  // Only the tint reflects canUndoEdit; the image and its description stay the same in both cases.
  Icon(
    imageVector = Icons.Filled.Undo,
    contentDescription = "\u64a4\u56de\u4e0a\u4e00\u6b65",
    modifier = Modifier.size(20.dp),
    tint = if (state.canUndoEdit) AppVisualTokens.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
  )
}
