/*
 * Row text label that appends the given count in parentheses, so 3 renders as 待练句 (3).
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ListenUnderstandScreenNotProficientLabel(notProficientCount: Int) {
    Text("待练句 ($notProficientCount)")
}
