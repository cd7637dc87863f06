/*
 * Most builders here construct a destination object during composition and invoke it with the
 * scope and currentEntry(). The rest call a screen composable directly, with callbacks that
 * navigate by Route paths or pop back. Per-material state lives in caller-owned SnapshotStateMaps
 * keyed by materialPublicId, and getOrPut on them gives the follow-read, practice and follow-along
 * destinations one shared follow-read view model per material. followReadScreen pauses the
 * material's player on stop and releases it on destroy. mainTabsScreen connects the file picker to
 * MaterialImportSession and the upload view model, and supplies the four tab bodies.
 */
package com.norvotia.followread.navigation

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.data.AsrSettingsStore
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.data.LocalDataCleaner
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.appupdate.AppUpdateViewModel
import com.norvotia.followread.ui.auth.AuthUiState
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.feedback.FeedbackScreen
import com.norvotia.followread.ui.feedback.FeedbackViewModel
import com.norvotia.followread.ui.common.toastCenter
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
import com.norvotia.followread.ui.player.FollowReadScreen
import com.norvotia.followread.ui.player.FollowReadViewModel
import com.norvotia.followread.ui.player.PracticeScreen
import com.norvotia.followread.ui.player.SegmentAdjustmentViewModel
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.CoreAnalysisScreen
import com.norvotia.followread.ui.player.PhrasePracticeScreen
import com.norvotia.followread.ui.player.SentencePracticeScreen
import com.norvotia.followread.ui.resources.FeaturedViewModel
import com.norvotia.followread.ui.upload.UploadViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The route builders NavGraph calls inside composable(...) { }: each one hands the destination's
 * back-stack entry to the piece that holds that destination's body.
 */

/** The back-stack entry being composed: NavHost provides it as the view-model store owner. */
@Composable
internal fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/**
 * The entry comes from currentEntry(), so this must run inside a NavHost destination where the
 * view-model store owner is a NavBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.loginScreen(authVm: AuthViewModel, controller: NavHostController) =
    loginDestination(authVm, controller)(this, currentEntry())

/**
 * rememberUpdatedState gives SettingsEntry a State that always holds the newest authState, so
 * callbacks created earlier read current login data rather than the value from their first
 * composition.
 */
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

/**
 * The view model is keyed to this back-stack entry through viewModel {}, so typed feedback
 * survives recomposition but not leaving the page.
 */
@Composable
internal fun AnimatedContentScope.feedbackScreen(controller: NavHostController) {
    // The cast throws if the application context is not an Application instance.
    val application = LocalContext.current.applicationContext as Application
    FeedbackScreen(
        viewModel = viewModel { FeedbackViewModel(application, NetworkModule.apiService) },
        onBack = NavPopBackAction(controller),
    )
}

/**
 * Back calls popBackStack directly here rather than going through NavPopBackAction.
 */
@Composable
internal fun AnimatedContentScope.importQuotaDetailScreen(authRepo: AuthRepository, controller: NavHostController) =
    ImportQuotaDetailScreen(authRepo = authRepo, onBack = { controller.popBackStack() })

@Composable
internal fun AnimatedContentScope.changePasswordScreen(authVm: AuthViewModel, controller: NavHostController) =
    ChangePasswordDestination(authVm, controller)(this, currentEntry())

/**
 * Opening logs pushes PointsLogs, and that page can push PointsExchange again. Each navigate call
 * adds a new entry, so alternating taps keep growing the back stack.
 */
@Composable
internal fun AnimatedContentScope.pointsExchangeScreen(studyRepo: StudyRepository, controller: NavHostController, authVm: AuthViewModel) =
    PointsExchangeScreen(
        studyRepo = studyRepo,
        onBack = NavPopBackAction(controller),
        onOpenLogs = { controller.navigate(Route.PointsLogs.path) },
        onRefreshUser = RefreshAuthUser(authVm),
    )

/**
 * Rules open the PointsRules route, which PointsRulesDestination renders from a fixed page
 * address.
 */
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

/**
 * The FeaturedViewModel is the one passed in by the caller, so the detail page shares its state
 * with the resources tab built in mainTabsScreen.
 */
@Composable
internal fun AnimatedContentScope.featuredDetailScreen(featuredVm: FeaturedViewModel, controller: NavHostController) =
    FeaturedDetailDestination(featuredVm, controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.bookPageScanDemoScreen(controller: NavHostController) =
    BookPageScanDemoEntry(controller)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.checkinHistoryScreen(studyRepo: StudyRepository, controller: NavHostController) =
    CheckinHistoryDestination(studyRepo, controller)(this, currentEntry())

/**
 * The url and title reach WebPageDestination as path arguments of the current entry.
 */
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

/**
 * This receives the same per-material stores as followReadScreen, so it can reuse a view model or
 * player already built there for the same id.
 */
@Composable
internal fun AnimatedContentScope.followAlongScreen(
    followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>, followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    studyRepo: StudyRepository, mediaCache: MediaCacheRepository, exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    controller: NavHostController, playbackStores: Map<String, PlaybackSettingsStore>, paidMemberCheck: () -> Boolean,
) = FollowAlongDestination(
    followAlongVmStore, followReadVmStore, studyRepo, mediaCache, exoPlayerStore, controller, playbackStores, paidMemberCheck,
)(this, currentEntry())

/**
 * The favorites variant passes "favorite" to FollowAlongScreen and keeps its TV cast selection in
 * local composition state, so leaving the page clears it.
 */
@Composable
internal fun AnimatedContentScope.followAlongFavoriteScreen(
    followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>, followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    studyRepo: StudyRepository, mediaCache: MediaCacheRepository, exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    controller: NavHostController, playbackStores: Map<String, PlaybackSettingsStore>, paidMemberCheck: () -> Boolean,
) = FollowAlongFavoriteDestination(
    followAlongVmStore, followReadVmStore, studyRepo, mediaCache, exoPlayerStore, controller, playbackStores, paidMemberCheck,
)(this, currentEntry())

/**
 * The upload view model is scoped to the main-tabs entry, while HomeViewModel and the settings
 * store are only remembered. Picked files start an upload in the caller's coroutine scope. Each
 * tab body is passed as a lambda that MainTabScreen composes.
 */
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
    // This is remembered without a key, so one settings store is built per composition of this
    // builder, from the application context.
    val importSettingsStore = remember { AsrSettingsStore(context.applicationContext) }
    // The state starts as true until the store emits, so the import actions reading it see
    // Wi-Fi-only as on before the saved value arrives.
    val wifiOnlyImport = importSettingsStore.wifiOnlyImport.collectAsState(initial = true)
    // Scoped to the main-tabs back-stack entry, so its state outlives a visit to another screen.
    val uploadVm = viewModel {
        // This is built once per main-tabs back-stack entry from the application context and
        // reused across recompositions and tab switches.
        UploadViewModel(context.applicationContext, studyRepo, tokenStore, mediaCache, importSettingsStore)
    }
    // This is collected here and handed to MainTabScreen as uploadState, which gives it back
    // through onUploadStateConsumed to ClearUploadStateAction.
    val uploadUi by uploadVm.uiState.collectAsState()
    // GetContent delivers a null uri when the picker is cancelled, and that case does nothing.
    val pickImportMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Read when the picker returns, so an import started meanwhile still blocks this one.
            if (MaterialImportSession.state.value.isImportingOrProcessing) {
                // The picked file is dropped, not queued, so the user has to pick again after the
                // running import ends.
                context.toastCenter("当前已有导入任务处理中，请等待完成后再导入下一条")
            } else {
                // SelectHistoryTab is constructed and invoked at once, so the tab switch happens
                // before the upload coroutine is launched.
                SelectHistoryTab(onSelectedTabChange)()
                // NavGraph's scope, so the upload goes on while another screen is open.
                scope.launch {
                    // This runs first in the same coroutine, so uploadFromUri starts only after
                    // beginPipeline returns.
                    MaterialImportSession.beginPipeline()
                    // The coroutine runs in the scope passed in rather than a composition scope,
                    // so leaving the main tabs does not cancel the upload.
                    uploadVm.uploadFromUri(uri)
                }
            }
        }
    }
    // remember, unlike viewModel(), ties this to the composition, so it is rebuilt whenever this
    // builder enters composition again, while uploadVm stays with the entry.
    val homeVm = remember { HomeViewModel(studyRepo, mediaCache) }
    // A null user is shared by every tab below, and each field derived from it falls back
    // separately.
    val user = authState.user
    // The fields derived from user follow these rules. importRemainingSeconds is null with no
    // user, and 0 for a user whose totalImportSeconds is null. The loading flag is true only while
    // loading with no user yet, so a reload keeps the old quota visible. hasBoundPhone is false
    // for a null user or a blank phone. historyContent builds a new HistoryTabScreen on each
    // composition of that slot.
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
        onLocalUpload = PickFileAction(context, pickImportMedia, wifiOnlyImport),
        onBaiduNetdiskUpload = BaiduNetdiskImportAction(context, controller, wifiOnlyImport),
        uploadState = uploadUi,
        onImportSuccess = { historyVm.loadMaterials() },
        onUploadStateConsumed = ClearUploadStateAction(uploadVm),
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
        historyContent = { initialTag, onTagConsumed ->
            HistoryTabScreen(historyVm, controller, scope, studyRepo, mediaCache, scope, uploadVm)
                .Content(initialTag, onTagConsumed)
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
                onSysMessagesClick = SysMessagesOrLoginAction(controller, rememberUpdatedState(authState)),
            )
        },
    )
}

/** The follow-read view model of a material, shared by the follow-read, practice and follow-along destinations. */
@Composable
private fun followReadVm(
    materialPublicId: String,
    followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    studyRepo: StudyRepository,
    playbackStores: Map<String, PlaybackSettingsStore>,
    mediaCache: MediaCacheRepository,
    paidMemberCheck: () -> Boolean,
): FollowReadViewModel {
    // The application context is read outside remember because LocalContext can only be read
    // during composition.
    val appContext = LocalContext.current.applicationContext
    // This is keyed on the id, so a different material gets a new lookup. While the key stays the
    // same, though, the remembered instance is kept even if another screen removes it from the
    // store.
    return remember(materialPublicId) {
        // The store outlives each destination, so follow-read and practice for the same id get one
        // shared view model.
        followReadVmStore.getOrPut(materialPublicId) {
            // This runs only when the id has no view model yet, and it throws if playbackStores
            // has no "follow_read" entry. A StudyStatsStore is created only at that point.
            FollowReadViewModel(studyRepo, playbackStores["follow_read"]!!, mediaCache, StudyStatsStore(appContext), paidMemberCheck)
        }
    }
}

@Composable
internal fun AnimatedContentScope.followReadScreen(
    studyRepo: StudyRepository, followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    playbackStores: Map<String, PlaybackSettingsStore>, mediaCache: MediaCacheRepository, paidMemberCheck: () -> Boolean,
    exoPlayerStore: SnapshotStateMap<String, ExoPlayer>, isPoppingToTag: Boolean, onSetIsPoppingToTag: (Boolean) -> Unit,
    controller: NavHostController, activity: Activity?,
) {
    // One entry serves the argument reads below and is also the lifecycle owner the effect
    // observes.
    val entry = currentEntry()
    val materialPublicId = entry.arguments?.getString("materialPublicId").orEmpty()
    // With no arguments bundle this falls back to 0, and Bundle.getInt also returns 0 for a
    // missing key.
    val durationSec = entry.arguments?.getInt("durationSec") ?: 0
    val vm = followReadVm(materialPublicId, followReadVmStore, studyRepo, playbackStores, mediaCache, paidMemberCheck)
    // The player is built with the activity when there is one, otherwise with the composition's
    // context.
    val playerContext = activity ?: LocalContext.current
    // getOrPut on the shared store means a player already created for this material by another
    // destination is reused, not rebuilt.
    val player = remember(materialPublicId) { exoPlayerStore.getOrPut(materialPublicId) { ExoPlayer.Builder(playerContext).build() } }
    // Going to the background (or under another page) pauses; leaving the page for good frees its player.
    DisposableEffect(entry, materialPublicId) {
        // The observer looks the player up again by id at event time instead of capturing it, so
        // it acts on whatever the store holds then.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Stopping the entry covers both the app going to the background and another page
                // being pushed on top.
                Lifecycle.Event.ON_STOP -> pauseFollowReadOnBackground(exoPlayerStore, materialPublicId, vm)
                // remove returns null when no player is stored, so the release is then skipped.
                // Once removed, the next getOrPut for this id builds a fresh player.
                Lifecycle.Event.ON_DESTROY -> exoPlayerStore.remove(materialPublicId)?.release()
                else -> Unit
            }
        }
        // The observer is tied to this entry's lifecycle rather than the activity's, so events
        // follow this page alone.
        entry.lifecycle.addObserver(observer)
        // The observer is removed on dispose, and a change of entry or id registers a new one, so
        // no stale observer keeps acting on an old id.
        onDispose { entry.lifecycle.removeObserver(observer) }
    }
    // isPaidMember receives the check function itself, so the screen can ask again whenever it
    // needs a current answer.
    FollowReadScreen(
        materialPublicId = materialPublicId,
        durationSec = durationSec,
        viewModel = vm,
        exoPlayer = player,
        isPaidMember = paidMemberCheck,
        // NavGraph pops once the flag is set, so a double tap pops only this page.
        onBack = { if (!isPoppingToTag) onSetIsPoppingToTag(true) },
        onPracticeClick = { controller.navigate(Route.Practice.create(materialPublicId)) },
        onEnterCoreAnalysis = { controller.navigate(Route.CoreAnalysis.create(materialPublicId)) },
        onOpenFollowAlong = { controller.navigate(Route.FollowAlong.create(materialPublicId)) },
        onOpenDubbing = { controller.navigate(Route.FollowAlong.createDubbing(materialPublicId)) },
        onOpenSentencePractice = { controller.navigate(Route.SentencePractice.create(materialPublicId)) },
        onOpenPhrasePractice = { controller.navigate(Route.PhrasePractice.create(materialPublicId)) },
        onOpenSegmentAdjustment = { controller.navigate(Route.SegmentAdjustment.create(materialPublicId)) },
    )
}

/** The {materialPublicId} argument of the destination being composed. */
@Composable
private fun materialPublicIdArg(): String = currentEntry().arguments?.getString("materialPublicId").orEmpty()

/**
 * This has no per-material view model; the screen gets the repository and the id and loads the
 * rest itself.
 */
@Composable
internal fun AnimatedContentScope.coreAnalysisScreen(studyRepo: StudyRepository, controller: NavHostController, paidMemberCheck: () -> Boolean) {
    val materialPublicId = materialPublicIdArg()
    // Both practice links push a route for the same material on top of the analysis page.
    CoreAnalysisScreen(
        materialPublicId = materialPublicId,
        studyRepo = studyRepo,
        onBack = NavPopBackAction(controller),
        onOpenSentencePractice = { controller.navigate(Route.SentencePractice.create(materialPublicId)) },
        onOpenPhrasePractice = { controller.navigate(Route.PhrasePractice.create(materialPublicId)) },
    )
}

/**
 * The view model comes from the same store as followReadScreen's, so practice sees the follow-read
 * state of that material.
 */
@Composable
internal fun AnimatedContentScope.practiceScreen(
    followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, studyRepo: StudyRepository,
    playbackStores: Map<String, PlaybackSettingsStore>, mediaCache: MediaCacheRepository, paidMemberCheck: () -> Boolean,
    exoPlayerStore: SnapshotStateMap<String, ExoPlayer>, controller: NavHostController,
) {
    // This reads the argument the same way as materialPublicIdArg, so a missing id likewise
    // becomes an empty string.
    val materialPublicId = currentEntry().arguments?.getString("materialPublicId").orEmpty()
    // Navigation to follow-along is built by followAlongPracticeAction from the controller and the
    // id, not written inline like the other callbacks.
    PracticeScreen(
        materialPublicId = materialPublicId,
        viewModel = followReadVm(materialPublicId, followReadVmStore, studyRepo, playbackStores, mediaCache, paidMemberCheck),
        onBack = NavPopBackAction(controller),
        onNavigateToFollowAlong = followAlongPracticeAction(controller, materialPublicId),
    )
}
/**
 * This forwards two player stores: its own segmentAdjExoPlayerStore and the shared exoPlayerStore
 * that followReadScreen also uses.
 */
@Composable
internal fun AnimatedContentScope.segmentAdjustmentScreen(
    followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, paidMemberCheck: () -> Boolean,
    segmentAdjVmStore: SnapshotStateMap<String, SegmentAdjustmentViewModel>, studyRepo: StudyRepository,
    playbackStores: Map<String, PlaybackSettingsStore>, mediaCache: MediaCacheRepository,
    segmentAdjExoPlayerStore: SnapshotStateMap<String, ExoPlayer>, controller: NavHostController,
    exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
) = SegmentAdjustmentRoute(
    followReadVmStore, paidMemberCheck, segmentAdjVmStore, studyRepo, playbackStores, mediaCache,
    segmentAdjExoPlayerStore, controller, exoPlayerStore,
)(this, currentEntry())

/**
 * A missing id becomes an empty string through materialPublicIdArg, and it is passed on as it is.
 */
@Composable
internal fun AnimatedContentScope.sentencePracticeScreen(studyRepo: StudyRepository, paidMemberCheck: () -> Boolean, controller: NavHostController) =
    SentencePracticeScreen(materialPublicIdArg(), studyRepo, paidMemberCheck, NavPopBackAction(controller))

/**
 * This is wired the same way as sentence practice: the id, the repository, the membership check
 * and a back action that pops.
 */
@Composable
internal fun AnimatedContentScope.phrasePracticeScreen(studyRepo: StudyRepository, paidMemberCheck: () -> Boolean, controller: NavHostController) =
    PhrasePracticeScreen(materialPublicIdArg(), studyRepo, paidMemberCheck, NavPopBackAction(controller))
