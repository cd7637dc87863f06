/*
 * Draws one selectable chip for an entry of a list whose entries are value/label pairs, marking it
 * when its value equals the selected value.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PlaybackRowItem(
    private val items: List<Any?>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a Pair of two Strings.
        val (value, label) = items[index] as Pair<String, String>
        FilterChip(
            selected = selected == value,
            onClick = remember(onSelect, value) { { onSelect(value) } },
            label = { Text(label) },
        )
    }
}
