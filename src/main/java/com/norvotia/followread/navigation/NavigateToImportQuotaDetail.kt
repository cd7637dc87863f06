/*
 * Navigates the held controller to the import quota detail route when invoked.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavigateToImportQuotaDetail(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.navigate(Route.ImportQuotaDetail.path) }
}
