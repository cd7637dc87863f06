/*
 * Builds the login route's content: it shows LoginScreen with the shared AuthViewModel and turns
 * its callbacks into navigation. On success it goes to the main tabs, and the agreement and
 * privacy links push their pages on top of login.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.auth.LoginScreen

/** 登录页目的地定义。 */
fun loginDestination(
    authVm: AuthViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    LoginScreen(
        viewModel = authVm,
        onLoginSuccess = {
            navController.navigate(Route.MainTabs.path) {
                // Removes the login entry itself, so pressing back from the main tabs cannot
                // return to login.
                popUpTo(Route.Login.path) { inclusive = true }
                // Login success can be reported twice (the login state and the one-click result).
                launchSingleTop = true
            }
        },
        onUserAgreement = { navController.navigate(Route.UserAgreement.path) },
        onPrivacyPolicy = { navController.navigate(Route.PrivacyPolicy.path) },
    )
}
