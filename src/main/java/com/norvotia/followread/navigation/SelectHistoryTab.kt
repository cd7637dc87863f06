package com.norvotia.followread.navigation

import androidx.compose.runtime.MutableState
import com.norvotia.followread.ui.main.MainTab

private class SelectHistoryTab(
    private val selectedTab: MutableState<MainTab>,
) : Function0<Unit> {
    override fun invoke() {
        // Switches tabs through state only; the navigation back stack is untouched.
        selectedTab.value = MainTab.HISTORY
    }
}
