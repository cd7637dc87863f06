package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

/**
 * Pops the current destination off the back stack.
 *
 * @param navController The navigation controller used to perform `popBackStack`.
 */
internal class NavGraphPopBackLambda(
    private val navController: NavHostController, 
) : Function0<Unit> {
    /**
     * The Boolean result is ignored, so nothing here reacts when the stack cannot be popped.
     */
    override operator fun invoke() {
        navController.popBackStack()
    }
}
