/*
 * Adapts a tab-change handler into a no-argument callback that always selects the history tab.
 */
package com.norvotia.followread.navigation

import com.norvotia.followread.ui.main.MainTab

internal class SelectHistoryTab(
    private val onSelectedTabChange: (MainTab) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onSelectedTabChange(MainTab.HISTORY)
    }
}
