package com.norvotia.followread.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.me.ChangePasswordScreen

/**
 * Route content for the change password screen.
 *
 * @param authVm The authentication view model used for user data operations
 * @param navController The navigation controller used for screen transitions
 */
internal class ChangePasswordDestination(
    private val authVm: AuthViewModel, 
    private val navController: NavHostController, 
) {
    /**
     * Sets up back handling and shows the change password screen.
     *
     * @param scope The AnimatedContentScope of the navigation destination
     * @param it The NavBackStackEntry of the current destination
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Later-registered back callbacks take precedence, so a BackHandler composed inside the
        // screen would override this one.
        BackHandler(onBack = ChangePasswordBackHandlerLambda(navController))
        // The back callback is rebuilt on every recomposition because it is not remembered.
        ChangePasswordScreen(authVm, ChangePasswordBackLambda(navController))
    }
}
