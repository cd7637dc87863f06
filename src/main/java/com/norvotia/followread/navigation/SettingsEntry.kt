/*
 * Renders the settings destination and connects the callbacks of SettingsScreen to navigation
 * routes, update checks and account actions. The collaborators come in through the constructor,
 * and each composition builds the screen from them. Manual update-check messages arrive from
 * appUpdateVm as state, appear as a centered toast and are then consumed. Deactivation goes
 * through authVm first, and only its completion callback clears local data and pops back. Logout
 * pops back right after authVm.logout() returns.
 */
package com.norvotia.followread.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.data.LocalDataCleaner
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.ui.appupdate.AppUpdateViewModel
import com.norvotia.followread.ui.auth.AuthUiState
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the collaborators once, so the navigation graph can call the instance like a composable
 * destination through invoke.
 */
class SettingsEntry(
    private val appUpdateVm: AppUpdateViewModel,
    private val appDatabase: AppDatabase,
    private val mediaCache: MediaCacheRepository,
    private val appContext: Context,
    private val navController: NavHostController,
    private val authState: State<AuthUiState>,
    private val authVm: AuthViewModel,
    private val coroutineScope: CoroutineScope,
    private val localDataCleaner: LocalDataCleaner
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A null value means there is no message waiting to be shown.
        val manualMessage by appUpdateVm.manualCheckMessage.collectAsState()

        // Keyed on the message, so the effect restarts each time the value changes, for example
        // from null to text.
        LaunchedEffect(manualMessage) {
            // Copied to a local because a delegated property cannot be smart-cast after the null
            // check.
            val m = manualMessage
            if (m != null) {
                appContext.toastCenter(m)
                // Consumed only after the toast is shown, so the view model is told the message
                // was handled.
                appUpdateVm.consumeManualMessage()
            }
        }

        // The profile click is null when the user is logged out. Reading authState.value here
        // makes a login change recompose the screen and pass in the handler.
        SettingsScreen(
            appDatabase = appDatabase,
            mediaCache = mediaCache,
            onBack = { navController.popBackStack() },
            currentVersionLabel = "1.1.0 (110)",
            onCheckUpdate = { appUpdateVm.checkManual() },
            onProfileClick = if (authState.value.isLoggedIn) {
                { navController.navigate(Route.ProfileEdit.path) }
            } else null,
            onUserAgreement = { navController.navigate(Route.UserAgreement.path) },
            onMembershipAgreement = { navController.navigate(Route.MembershipAgreement.path) },
            onPrivacyPolicy = { navController.navigate(Route.PrivacyPolicy.path) },
            onMinorPrivacyPolicy = { navController.navigate(Route.MinorPrivacyPolicy.path) },
            onFaq = { navController.navigate(Route.Faq.path) },
            onUserManual = { navController.navigate(Route.UserManual.path) },
            onFeedback = { navController.navigate(Route.Feedback.path) },
            onDeactivateAccount = {
                authVm.deactivateCurrentUser {
                    // Runs in the injected scope because the completion callback from
                    // deactivateCurrentUser is not a composable or effect context.
                    coroutineScope.launch {
                        localDataCleaner.clearAllOnDeactivate()
                        // Pops only after the local data is cleared, so the user leaves settings
                        // once the cleanup has finished.
                        navController.popBackStack()
                    }
                }
            },
            onLogout = {
                authVm.logout()
                navController.popBackStack()
            },
        )
    }
}
