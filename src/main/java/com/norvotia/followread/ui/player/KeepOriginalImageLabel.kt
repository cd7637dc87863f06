/*
 * Fixed Chinese text label, typed as RowScope content to fill a button's slot.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val KeepOriginalImageLabel: @Composable RowScope.() -> Unit = {
    Text("保留原图")
}
