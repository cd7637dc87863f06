package com.norvotia.followread.navigation

import androidx.navigation.NavHostController

/**
 * Navigates from the profile edit screen to the bind phone screen.
 *
 * @param navController The NavController instance used for navigation operations
 */
internal class ProfileEditBindPhoneLambda(
    private val navController: NavHostController, 
) : Function0<Unit> {
    /**
     * Pushed above profile edit, so popping the bind phone screen returns to profile edit.
     */
    override operator fun invoke() {
        navController.navigate(Route.BindPhone.path)
    }
}
