package com.norvotia.followread.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.data.AsrSettingsStore
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.data.LocalDataCleaner
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.ui.appupdate.AppUpdateViewModel
import com.norvotia.followread.ui.auth.AuthUiState
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.history.HistoryTab
import com.norvotia.followread.ui.history.HistoryViewModel
import com.norvotia.followread.ui.home.HomeTab
import com.norvotia.followread.ui.home.HomeViewModel
import com.norvotia.followread.ui.main.MainTab
import com.norvotia.followread.ui.main.MainTabScreen
import com.norvotia.followread.ui.me.ImportQuotaDetailScreen
import com.norvotia.followread.ui.me.MeTab
import com.norvotia.followread.ui.me.MyOrdersScreen
import com.norvotia.followread.ui.me.PointsExchangeScreen
import com.norvotia.followread.ui.me.PointsLogsScreen
import com.norvotia.followread.ui.player.CoreAnalysisScreen
import com.norvotia.followread.ui.player.PhrasePracticeScreen
import com.norvotia.followread.ui.player.SentencePracticeScreen
import com.norvotia.followread.ui.resources.FeaturedViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The route builders NavGraph calls inside composable(...) { }: each one hands the destination's
 * back-stack entry to the piece that holds that destination's body.
 */

/** The back-stack entry being composed: NavHost provides it as the view-model store owner. */
@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
internal fun AnimatedContentScope.loginScreen(authVm: AuthViewModel, controller: NavHostController) =
    loginDestination(authVm, controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.settingsScreen(
    appUpdateVm: AppUpdateViewModel,
    appDatabase: AppDatabase,
    mediaCache: MediaCacheRepository,
    context: Context,
    controller: NavHostController,
    authState: AuthUiState,
    authVm: AuthViewModel,
    scope: CoroutineScope,
    localDataCleaner: LocalDataCleaner,
) = SettingsEntry(
    appUpdateVm, appDatabase, mediaCache, context, controller, rememberUpdatedState(authState), authVm, scope, localDataCleaner,
)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.importQuotaDetailScreen(authRepo: AuthRepository, controller: NavHostController) =
    ImportQuotaDetailScreen(authRepo = authRepo, onBack = { controller.popBackStack() })

@Composable
internal fun AnimatedContentScope.changePasswordScreen(authVm: AuthViewModel, controller: NavHostController) =
    NavGraphLambda8(authVm, controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.pointsExchangeScreen(studyRepo: StudyRepository, controller: NavHostController, authVm: AuthViewModel) =
    PointsExchangeScreen(
        studyRepo = studyRepo,
        onBack = NavPopBackAction(controller),
        onOpenLogs = { controller.navigate(Route.PointsLogs.path) },
        onRefreshUser = RefreshAuthUser(authVm),
    )

@Composable
internal fun AnimatedContentScope.pointsLogsScreen(studyRepo: StudyRepository, controller: NavHostController) =
    PointsLogsScreen(
        studyRepo = studyRepo,
        onBack = NavPopBackAction(controller),
        onGoExchange = { controller.navigate(Route.PointsExchange.path) },
        onOpenRules = { controller.navigate(Route.PointsRules.path) },
    )

@Composable
internal fun AnimatedContentScope.myOrdersScreen(studyRepo: StudyRepository, controller: NavHostController) =
    MyOrdersScreen(studyRepo = studyRepo, onBack = NavPopBackAction(controller))

@Composable
internal fun AnimatedContentScope.featuredDetailScreen(featuredVm: FeaturedViewModel, controller: NavHostController) =
    FeaturedDetailDestination(featuredVm, controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.checkinHistoryScreen(studyRepo: StudyRepository, controller: NavHostController) =
    CheckinHistoryDestination(studyRepo, controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.webPageScreen(controller: NavHostController) =
    WebPageDestination(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.userAgreementScreen(controller: NavHostController) =
    UserAgreementDestination(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.privacyPolicyScreen(controller: NavHostController) =
    PrivacyPolicyDestination(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.minorPrivacyPolicyScreen(controller: NavHostController) =
    MinorPrivacyDestination(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.membershipAgreementScreen(controller: NavHostController) =
    MembershipAgreementDestination(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.faqScreen(controller: NavHostController) =
    FaqDestination(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.userManualScreen(controller: NavHostController) =
    UserManualDestination(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.pointsRulesScreen(controller: NavHostController) =
    PointsRulesDestination(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.mainTabsScreen(
    studyRepo: StudyRepository,
    tokenStore: TokenStore,
    mediaCache: MediaCacheRepository,
    selectedTab: MainTab,
    onSelectedTabChange: (MainTab) -> Unit,
    tagToFilterOnReturn: String?,
    onClearTagFilter: () -> Unit,
    authState: AuthUiState,
    controller: NavHostController,
    authVm: AuthViewModel,
    historyVm: HistoryViewModel,
    scope: CoroutineScope,
    featuredVm: FeaturedViewModel,
) {
    val context = LocalContext.current
    val wifiOnlyImport = remember { AsrSettingsStore(context.applicationContext) }.wifiOnlyImport
        .collectAsState(initial = true)
    val homeVm = remember { HomeViewModel(studyRepo, mediaCache) }
    val user = authState.user
    MainTabScreen(
        selectedTab = selectedTab,
        onTabSelected = onSelectedTabChange,
        initialTagToFilter = tagToFilterOnReturn,
        onTagFilterConsumed = onClearTagFilter,
        studyRepo = studyRepo,
        importRemainingSeconds = user?.let { it.totalImportSeconds ?: 0 },
        isImportQuotaLoading = authState.isUserLoading && user == null,
        isMember = user?.isMember,
        hasBoundPhone = !user?.phone.isNullOrBlank(),
        onGoBindPhone = NavigateToBindPhone(controller),
        // Importing a local file comes with the import issue (UploadViewModel); the sheet's checks run.
        onLocalUpload = {},
        onBaiduNetdiskUpload = BaiduNetdiskImportAction(context, controller, wifiOnlyImport),
        homeContent = { onFabClick ->
            HomeTab(
                viewModel = homeVm,
                studyRepo = studyRepo,
                user = user,
                onUploadClick = onFabClick,
                onAllRecordsClick = { onSelectedTabChange(MainTab.HISTORY) },
                onMaterialClick = NavigateToFollowRead(controller),
                onCheckinHistoryClick = NavigateToCheckinHistory(controller),
                onBindPhoneClick = NavigateToBindPhoneSecond(controller),
            )
        },
        // HistoryTabScreen takes over once UploadViewModel (its local-cache retry) is in the build.
        historyContent = { initialTag, onTagConsumed ->
            HistoryTab(
                viewModel = historyVm,
                onMaterialClick = NavigateToFollowRead(controller),
                onDelete = { publicId ->
                    scope.launch {
                        studyRepo.deleteMaterial(publicId)
                        mediaCache.removeAllForMaterial(publicId)
                    }
                },
                initialFilterTag = initialTag,
                onFilterTagConsumed = onTagConsumed,
            )
        },
        resourcesContent = { FeaturedTabScreen(featuredVm, controller).Content() },
        meContent = {
            MeTab(
                studyRepo = studyRepo,
                isLoggedIn = authState.isLoggedIn,
                user = user,
                userLoadError = authState.userLoadError,
                isUserLoading = authState.isUserLoading,
                onLoginClick = NavigateToLogin(controller),
                onProfileClick = NavigateToProfileEdit(controller),
                onSettingsClick = NavigateToSettings(controller),
                onMembershipClick = { controller.navigate(Route.Membership.path) },
                onInviteFriendsClick = { controller.navigate(Route.InviteFriends.path) },
                onBindPhoneClick = NavigateToBindPhoneSecond(controller),
                onPointsExchangeClick = { controller.navigate(Route.PointsExchange.path) },
                onPointsLogsClick = { controller.navigate(Route.PointsLogs.path) },
                onMyOrdersClick = { controller.navigate(Route.MyOrders.path) },
                onImportQuotaDetailClick = NavigateToImportQuotaDetail(controller),
                onRetryLoadUser = RefreshAuthUser(authVm),
            )
        },
    )
}

/** The {materialPublicId} argument of the destination being composed. */
@Composable
private fun materialPublicIdArg(): String = currentEntry().arguments?.getString("materialPublicId").orEmpty()

@Composable
internal fun AnimatedContentScope.coreAnalysisScreen(studyRepo: StudyRepository, controller: NavHostController, paidMemberCheck: () -> Boolean) {
    val materialPublicId = materialPublicIdArg()
    CoreAnalysisScreen(
        materialPublicId = materialPublicId,
        studyRepo = studyRepo,
        onBack = NavPopBackAction(controller),
        onOpenSentencePractice = { controller.navigate(Route.SentencePractice.create(materialPublicId)) },
        onOpenPhrasePractice = { controller.navigate(Route.PhrasePractice.create(materialPublicId)) },
    )
}

@Composable
internal fun AnimatedContentScope.sentencePracticeScreen(studyRepo: StudyRepository, paidMemberCheck: () -> Boolean, controller: NavHostController) =
    SentencePracticeScreen(materialPublicIdArg(), studyRepo, paidMemberCheck, NavPopBackAction(controller))

@Composable
internal fun AnimatedContentScope.phrasePracticeScreen(studyRepo: StudyRepository, paidMemberCheck: () -> Boolean, controller: NavHostController) =
    PhrasePracticeScreen(materialPublicIdArg(), studyRepo, paidMemberCheck, NavPopBackAction(controller))
