/*
 * Emits the fixed retry caption as white text in the caller's row, with no other styling.
 */
package com.norvotia.followread.ui.resources

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 详情页重试按钮文字 */
@Composable
fun RowScope.DetailRetryLabel() {
    Text(
        "重试",
        color = Color.White,
    )
}
