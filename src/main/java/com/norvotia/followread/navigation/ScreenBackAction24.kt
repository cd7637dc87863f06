/*
 * Function object that pops one entry off the back stack when called.
 */
package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

internal class ScreenBackAction24(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
