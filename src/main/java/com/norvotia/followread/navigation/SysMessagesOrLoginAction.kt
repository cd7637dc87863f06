/*
 * Sends logged-in users to system messages and everyone else to login.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.norvotia.followread.ui.auth.AuthUiState

internal class SysMessagesOrLoginAction(
    private val navController: NavHostController,
    private val authState: State<AuthUiState>,
) : Function0<Unit> {
    override fun invoke() {
        // Login state is read when the callback runs, not when it is built, so a later sign-in
        // changes the target.
        if (authState.value.isLoggedIn) {
            navController.navigate(Route.SysMessages.path)
        } else {
            navController.navigate(Route.Login.path)
        }
    }
}
