/*
 * Renders a dialog or bottom-sheet title as one Text with the theme's titleMedium style, a
 * semi-bold weight and the app's heading colour, which overrides any colour in the style.
 */
package com.norvotia.followread.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.norvotia.followread.ui.theme.AppVisualTokens

/** 弹窗 / 底部面板标题 */
@Composable
fun AppAlertDialogTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = AppVisualTokens.heading,
    )
}
