/*
 * Navigates the held controller to the profile edit route when invoked.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavigateToProfileEdit(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.navigate(Route.ProfileEdit.path) }
}
