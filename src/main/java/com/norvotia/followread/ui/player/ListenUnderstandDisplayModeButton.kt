/*
 * Renders a 56 dp icon button that cycles a shared integer text display mode through four values
 * on each tap. It picks the icon and accessibility label from the current value and publishes its
 * window bounds into the shared coach layout rects as textMode.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

@Composable
fun ListenUnderstandDisplayModeButton(textDisplayMode: MutableState<Int>, followReadPortraitCoachRects: MutableState<FollowReadPortraitCoachLayoutRects>) {
    // Wrapping with modulo 4 keeps the mode in 0..3 when it starts non-negative; from 3 the next
    // tap gives (3 + 1) % 4 = 0.
    IconButton(
        onClick = { textDisplayMode.value = (textDisplayMode.value + 1) % 4 },
        modifier = Modifier
            .size(56.dp)
            .onGloballyPositioned {
                // Runs whenever the button is repositioned, and copy swaps only textMode so the
                // other buttons' rects survive.
                followReadPortraitCoachRects.value =
                    followReadPortraitCoachRects.value.copy(textMode = it.boundsInWindow())
            },
    ) {
        // Icon and label switch on the same value, so any value other than 0, 1 or 2 falls to the
        // hidden state.
        Icon(
            imageVector = when (textDisplayMode.value) {
                0 -> Icons.Outlined.ClosedCaption       // 字幕
                1 -> Icons.Outlined.Translate            // 翻译
                2 -> Icons.Outlined.Article              // 字幕+翻译
                else -> Icons.Outlined.VisibilityOff     // 隐藏
            },
            contentDescription = when (textDisplayMode.value) {
                0 -> "只显示字幕"
                1 -> "只显示翻译"
                2 -> "字幕和翻译"
                else -> "隐藏文字"
            },
            modifier = Modifier.size(28.dp),
        )
    }
}
