/*
 * Wraps a NavHostController so popping its back stack becomes a plain callback.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class NavPopBackAction(private val navController: NavHostController) : () -> Unit {
    override operator fun invoke() {
        navController.popBackStack()
    }
}
