/*
 * Draws one Material 3 tab per title, marks the tab whose index equals the shared selectedTab
 * state, and sets that state when a tab is clicked.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CoreAnalysisTabs(
    tabs: List<String>,
    selectedTab: MutableState<Int>
) {
    // Tabs are identified by index, not by title, so two tabs with the same title still select
    // separately.
    tabs.forEachIndexed { index, title ->
        Tab(
            selected = selectedTab.value == index,
            onClick = remember(index) { { selectedTab.value = index } },
            text = { Text(title) }
        )
    }
}
