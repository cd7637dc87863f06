package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope content lambda that shows one fixed Chinese text label inside a button.
 */
internal val UseCleanedImageLabel: @Composable RowScope.() -> Unit = {
    Text("使用去字幕图")
}
