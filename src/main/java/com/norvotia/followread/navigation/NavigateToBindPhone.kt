/*
 * No-argument callback that navigates the given controller to the bind-phone route.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavigateToBindPhone(
    private val navController: NavHostController,
) : Function0<Unit> {
    override fun invoke() {
        navController.navigate(Route.BindPhone.path)
    }
}
