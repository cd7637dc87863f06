/*
 * Navigates the held controller to the login route when invoked.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavigateToLogin(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.navigate(Route.Login.path) }
}
