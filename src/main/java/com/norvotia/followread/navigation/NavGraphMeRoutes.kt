/*
 * Each builder is an extension on AnimatedContentScope. The first two invoke a destination class
 * with the back-stack entry from currentEntry() and hand it the AuthViewModel. The others call a
 * screen composable directly and wire back to NavPopBackAction.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.ui.main.MainTab
import com.norvotia.followread.ui.membership.MembershipScreen
import com.norvotia.followread.ui.membership.MembershipViewModel
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.me.InviteFriendsScreen
import com.norvotia.followread.ui.me.SysMessagesScreen

/* The Me area's route builders that NavGraph calls: profile, phone binding, invites, messages, membership. */

@Composable
internal fun AnimatedContentScope.profileEditScreen(authVm: AuthViewModel, controller: NavHostController) =
    ProfileEditDestination(authVm, controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.bindPhoneScreen(authVm: AuthViewModel, controller: NavHostController) =
    BindPhoneDestination(authVm, controller)(this, currentEntry())

/**
 * The screen gets the repository itself, so what it loads depends only on StudyRepository and not
 * on any view model held here.
 */
@Composable
internal fun AnimatedContentScope.inviteFriendsScreen(studyRepo: StudyRepository, controller: NavHostController) =
    InviteFriendsScreen(studyRepo = studyRepo, onBack = NavPopBackAction(controller))

/**
 * A message link opens the in-app web page route, and WebPageDestination reads the url and title
 * back from it.
 */
@Composable
internal fun AnimatedContentScope.sysMessagesScreen(studyRepo: StudyRepository, controller: NavHostController) =
    SysMessagesScreen(
        studyRepo = studyRepo,
        onBack = NavPopBackAction(controller),
        onOpenWebView = { url, title -> controller.navigate(Route.WebPage.create(url, title)) },
    )

/**
 * viewModel {} scopes MembershipViewModel to this back-stack entry, so it is built from
 * NetworkModule.apiService once per visit. Purchase success goes to RefreshUserAction with the
 * AuthViewModel. Both legal links push their route on top of this page.
 */
@Composable
internal fun AnimatedContentScope.membershipScreen(controller: NavHostController, authVm: AuthViewModel, selectedTab: MainTab) =
    MembershipScreen(
        viewModel = viewModel { MembershipViewModel(NetworkModule.apiService) },
        onBack = NavPopBackAction(controller),
        onPurchaseSuccess = RefreshUserAction(authVm),
        onMembershipAgreement = { controller.navigate(Route.MembershipAgreement.path) },
        onPrivacyPolicy = { controller.navigate(Route.PrivacyPolicy.path) },
    )
