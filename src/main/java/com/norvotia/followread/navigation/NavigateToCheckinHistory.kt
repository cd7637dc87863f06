/*
 * No-argument callback that navigates to the check-in history route on each invocation.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavigateToCheckinHistory(
    private val navController: NavHostController,
) : Function0<Unit> {
    override fun invoke() {
        navController.navigate(Route.CheckinHistory.path)
    }
}
