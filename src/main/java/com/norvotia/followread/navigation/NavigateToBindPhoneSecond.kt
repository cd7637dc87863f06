/*
 * No-argument callback that pushes the bind-phone route onto the given navigation controller.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavigateToBindPhoneSecond(
    private val navController: NavHostController,
) : Function0<Unit> {
    override fun invoke() {
        navController.navigate(Route.BindPhone.path)
    }
}
