package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

/**
 * Back callback passed to the bind phone screen; pops the current destination.
 *
 * @param navController The NavController instance used for navigation operations
 */
internal class BindPhoneBackLambda(
    private val navController: NavHostController, 
) : Function0<Unit> {
    /**
     * Same pop as the system back handler, triggered from the screen's own back control.
     */
    override operator fun invoke() {
        navController.popBackStack()
    }
}
