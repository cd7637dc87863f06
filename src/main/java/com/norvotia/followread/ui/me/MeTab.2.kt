package com.norvotia.followread.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.User
import com.norvotia.followread.data.AvatarCacheRepository
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.components.PrimaryHeaderPage

/**
 * The "me" screen. It shows login or user state with points, has a settings button in the header,
 * and supports pull-to-refresh. Points load only while logged in.
 */
@Composable
fun MeTab(
    studyRepo: StudyRepository,
    isLoggedIn: Boolean,
    user: User?,
    userLoadError: String? = null,
    isUserLoading: Boolean = false,
    onLoginClick: () -> Unit,
    onProfileClick: () -> Unit = {},
    onSettingsClick: () -> Unit,
    onMembershipClick: () -> Unit = {},
    showMembershipEntry: Boolean = true,
    onInviteFriendsClick: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onBindPhoneClick: () -> Unit = {},
    onPointsExchangeClick: () -> Unit = {},
    onPointsLogsClick: () -> Unit = {},
    onMyOrdersClick: () -> Unit = {},
    onImportQuotaDetailClick: () -> Unit = {},
    onRetryLoadUser: () -> Unit = {},
) {
    val context = LocalContext.current
    // Built once per composition from the application context rather than the activity context.
    val avatarRepository = remember { AvatarCacheRepository(context.applicationContext) }
    val points = remember { mutableStateOf(MePointsState()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // derivedStateOf changes only when the offset crosses zero, so scrolling within the list does
    // not recompose this screen on every pixel.
    val canScrollUp by remember {
        derivedStateOf { scrollState.value > 0 }
    }
    val scope = rememberCoroutineScope()

    // Restarts only when login state or the user's phone changes, so edits to other user fields do
    // not reload points. A restart cancels the load still running.
    LaunchedEffect(isLoggedIn, user?.phone) {
        if (!isLoggedIn) {
            // Logging out drops every loaded value back to the defaults.
            points.value = MePointsState()
            return@LaunchedEffect
        }
        // Keeps the previous values while loading, so the old points stay visible until the new
        // result replaces the whole state.
        points.value = points.value.copy(isLoading = true)
        points.value = loadMeTabRemoteData(studyRepo, isLoggedIn)
    }

    // Logged in but no user, no load running and no error: ask for the user again.
    LaunchedEffect(isLoggedIn, user, isUserLoading, userLoadError) {
        if (!isLoggedIn) return@LaunchedEffect
        // A set error blocks this retry, so a failed load is not re-requested on its own. It runs
        // again only once the error is cleared or loading ends without a user.
        if (user == null && !isUserLoading && userLoadError == null) {
            onRetryLoadUser()
        }
    }

    PrimaryHeaderPage(
        title = "我的",
        headerActions = {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onSettingsClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Settings,
                    contentDescription = "设置",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
        },
        content = {
            MeTabSwipeRefreshContainer(
                refreshing = isRefreshing.value,
                canChildScrollUp = canScrollUp,
                onRefresh = {
                    refreshMeTab(
                        scope = scope,
                        isRefreshing = isRefreshing,
                        isLoggedIn = isLoggedIn,
                        studyRepo = studyRepo,
                        onRetryLoadUser = onRetryLoadUser,
                        points = points,
                    )
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                meTabContent(
                    scrollState = scrollState,
                    isLoggedIn = isLoggedIn,
                    user = user,
                    userLoadError = userLoadError,
                    isUserLoading = isUserLoading,
                    avatarRepository = avatarRepository,
                    onLoginClick = onLoginClick,
                    onProfileClick = onProfileClick,
                    onMembershipClick = onMembershipClick,
                    onRetryLoadUser = onRetryLoadUser,
                    onImportQuotaDetailClick = onImportQuotaDetailClick,
                    showMembershipEntry = showMembershipEntry,
                    onPointsExchangeClick = onPointsExchangeClick,
                    onPointsLogsClick = onPointsLogsClick,
                    onInviteFriendsClick = onInviteFriendsClick,
                    onMyOrdersClick = onMyOrdersClick,
                    points = points,
                )
            }
        },
    )
}
