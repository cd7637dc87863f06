/*
 * Lays out the Me tab as one scrolling column: a profile hero card, an optional membership row,
 * then points, invite and orders rows, with spacers between them. It keeps no state of its own.
 * The caller owns the scroll position, the user data, the points state and every callback. Login
 * status and onLoginClick are passed to every row.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.api.models.User
import com.norvotia.followread.data.AvatarCacheRepository
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * pointsState is only read here. Reading its value during composition makes this composable
 * recompose when the caller replaces the state.
 */
@Composable
internal fun MeTabContent(
    scrollState: ScrollState,
    isLoggedIn: Boolean,
    user: User?,
    userLoadError: String?,
    isUserLoading: Boolean,
    avatarCache: AvatarCacheRepository,
    onLoginClick: () -> Unit,
    onProfileClick: () -> Unit,
    onMembershipClick: () -> Unit,
    onRetryLoadUser: () -> Unit,
    onImportQuotaDetailClick: () -> Unit,
    showMembershipEntry: Boolean,
    onPointsExchangeClick: () -> Unit,
    onPointsLogsClick: () -> Unit,
    onInviteFriendsClick: () -> Unit,
    onMyOrdersClick: () -> Unit,
    pointsState: MutableState<MePointsState>,
) {
    // Padding comes after verticalScroll, so it lies inside the scrolled content and moves with
    // it. The bottom 24dp adds space after the last row.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = AppVisualTokens.screenHorizontalPadding)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A small gap above the hero card; the rows below use the shared sectionSpacing.
        Spacer(Modifier.height(8.dp))
        MeHeroProfileCard(
            isLoggedIn = isLoggedIn,
            user = user,
            userLoadError = userLoadError,
            isUserLoading = isUserLoading,
            avatarCache = avatarCache,
            onLoginClick = onLoginClick,
            onProfileClick = onProfileClick,
            onMembershipClick = onMembershipClick,
            onRetryLoadUser = onRetryLoadUser,
            onImportQuotaDetailClick = onImportQuotaDetailClick,
        )
        // The spacer sits inside the condition, so a hidden row leaves no extra gap. isMember is
        // true only for a non-null user whose flag is true.
        if (showMembershipEntry) {
            Spacer(Modifier.height(AppVisualTokens.sectionSpacing))
            MeMembershipEntryRow(
                isLoggedIn = isLoggedIn,
                isMember = user?.isMember == true,
                onMembershipClick = onMembershipClick,
                onLoginClick = onLoginClick,
            )
        }
        Spacer(Modifier.height(AppVisualTokens.sectionSpacing))
        MePointsEntryRow(
            isLoggedIn = isLoggedIn,
            points = pointsState.value.balance,
            loading = pointsState.value.loading,
            onLoginClick = onLoginClick,
            onExchangeClick = onPointsExchangeClick,
            onLogsClick = onPointsLogsClick,
        )
        Spacer(Modifier.height(AppVisualTokens.sectionSpacing))
        MeInviteFriendsEntryRow(
            isLoggedIn = isLoggedIn,
            onLoginClick = onLoginClick,
            onInviteClick = onInviteFriendsClick,
        )
        Spacer(Modifier.height(AppVisualTokens.sectionSpacing))
        MeMyOrdersEntryRow(
            isLoggedIn = isLoggedIn,
            onLoginClick = onLoginClick,
            onMyOrdersClick = onMyOrdersClick,
        )
    }
}
