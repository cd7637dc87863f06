/*
 * Navigates the held controller to the settings route when invoked.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavigateToSettings(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.navigate(Route.Settings.path) }
}
