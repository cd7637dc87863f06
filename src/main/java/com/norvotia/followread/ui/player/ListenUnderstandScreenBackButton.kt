/*
 * Back arrow icon button in a grey tint that invokes the supplied onBack callback when clicked;
 * the content description labels it for screen readers.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ListenUnderstandScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回学习列表", tint = Color(0xFF888780))
    }
}
