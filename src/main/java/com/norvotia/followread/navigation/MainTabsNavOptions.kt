/*
 * Pops the back stack down to the main tabs route, keeping that route itself.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavOptionsBuilder

internal object MainTabsNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(Route.MainTabs.path) { inclusive = false }
    }
}
