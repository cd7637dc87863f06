/*
 * Builds a column of pill-shaped options: an optional subtitle show/hide group, then a loop-mode
 * group, each highlighting the entry whose key equals the current value. Tapping any option
 * reports its key through the matching callback and then calls onDismiss, so the caller must both
 * store the new value and close the panel. The loop list is filtered by hasSegments and
 * hasFavorites before rendering.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Loop-mode options and, with [showTextModeOptions], subtitle show/hide options. The sentence
 * loop needs segments and the favourite loop needs a favourite segment. A choice is passed on and
 * closes the panel.
 */
@Composable
fun SubtitleSettingsPanelContent(
    textMode: String,
    onTextModeChange: (String) -> Unit,
    loopMode: String,
    hasSegments: Boolean,
    hasFavorites: Boolean,
    onLoopModeChange: (String) -> Unit,
    onDismiss: () -> Unit,
    showTextModeOptions: Boolean
) {
    // List order is display order, and "article" is added unconditionally, so the list is never
    // empty. If loopMode holds a key filtered out here, such as "sentence" while hasSegments is
    // false, no loop option appears selected.
    val loopOptions = buildList {
        if (hasSegments) add("sentence" to "单句循环")
        add("article" to "单篇循环")
        if (hasFavorites) add("favorite" to "收藏循环")
    }
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (showTextModeOptions) {
            Text(text = "字幕", color = Color.White, style = MaterialTheme.typography.titleSmall)
            listOf("show" to "显示字幕", "hide" to "隐藏字幕").forEach { (value, label) ->
                val selected = textMode == value
                // Selection is shown only by fill: opaque white when the key matches, else white
                // at 0.2 alpha. SmallOptionLabel receives the same flag.
                Surface(
                    modifier = Modifier.clickable {
                        onTextModeChange(value)
                        onDismiss()
                    },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Color.White else Color.White.copy(alpha = 0.2f),
                    content = SmallOptionLabel(selected, label),
                )
            }
        }
        Text(text = "循环模式", color = Color.White, style = MaterialTheme.typography.titleSmall)
        loopOptions.forEach { (value, label) ->
            val selected = loopMode == value
            // Same pattern as the subtitle options, but the key goes to onLoopModeChange before
            // onDismiss.
            Surface(
                modifier = Modifier.clickable {
                    onLoopModeChange(value)
                    onDismiss()
                },
                shape = RoundedCornerShape(12.dp),
                color = if (selected) Color.White else Color.White.copy(alpha = 0.2f),
                content = SmallOptionLabel(selected, label),
            )
        }
    }
}
