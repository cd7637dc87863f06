package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

/**
 * System back handler for the bind phone screen; pops the current destination.
 *
 * @param navController The NavController instance used for navigation operations
 */
internal class BindPhoneBackHandlerLambda(
    private val navController: NavHostController, 
) : Function0<Unit> {
    /**
     * The Boolean from popBackStack is ignored; an empty stack just leaves nothing popped.
     */
    override operator fun invoke() {
        navController.popBackStack()
    }
}
