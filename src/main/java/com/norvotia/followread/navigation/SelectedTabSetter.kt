/*
 * Writes the given main tab into the held state when invoked, so Compose readers of that state
 * recompose.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.MutableState
import com.norvotia.followread.ui.main.MainTab

internal class SelectedTabSetter(
    private val selectedTab: MutableState<MainTab>,
) : (MainTab) -> Unit {
    override fun invoke(tab: MainTab) {
        selectedTab.value = tab
    }
}
