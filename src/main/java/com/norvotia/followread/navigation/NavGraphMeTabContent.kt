/*
 * Renders the Me tab by passing the current auth snapshot into MeTab and turning each of its
 * callbacks into navigation to a fixed route. The one exception is the refresh callback, which
 * asks the auth view model to reload the user.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.auth.AuthUiState
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.me.MeTab

/**
 * NavGraph 中“我的”标签页的内容。
 */
private class NavGraphMeTabContent(
    private val studyRepo: StudyRepository,
    private val authState: State<AuthUiState>,
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
) {
    /**
     * As a composable, this reads authState.value during composition, so MeTab recomposes with
     * fresh login and user data whenever the auth state changes.
     */
    @Composable
    operator fun invoke() {
        // All four user fields come from the same authState value, so login status, user, load
        // error and loading flag agree within one composition.
        MeTab(
            studyRepo = studyRepo,
            isLoggedIn = authState.value.isLoggedIn,
            loadedUser = authState.value.user,
            userLoadError = authState.value.userLoadError,
            isUserLoading = authState.value.isUserLoading,
            onLogin = { navController.navigate(Route.Login.path) },
            onLogout = { navController.navigate(Route.Settings.path) },
            onWatchHistoryClick = { navController.navigate(Route.WatchHistory.path) },
            onMembershipClick = { navController.navigate(Route.Membership.path) },
            isMembershipActivated = false,
            onInviteFriends = { navController.navigate(Route.InviteFriends.path) },
            onBindPhoneClick = { navController.navigate(Route.BindPhone.path) },
            onPointsExchange = { navController.navigate(Route.PointsExchange.path) },
            onPointsLogs = { navController.navigate(Route.PointsLogs.path) },
            onMyOrders = { navController.navigate(Route.MyOrders.path) },
            onFavoritesClick = { navController.navigate(Route.Favorites.path) },
            onRefreshUser = { authVm.refreshUser() },
        )
    }
}
