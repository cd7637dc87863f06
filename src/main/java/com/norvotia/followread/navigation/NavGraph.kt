/*
 * Hosts the app's whole navigation graph and the app-wide effects around it. A single NavHost maps
 * each route to a screen function. Those screens get the repositories passed in here, plus several
 * shared objects created here: the auth, history and featured view models, per-key view model maps
 * and ExoPlayer maps. Around the host, effects poll the server while a material import is
 * processing, run the app update check and forward forced-update events. Another effect locks the
 * follow-along routes to immersive landscape and restores the window when they leave, and one
 * sends logged-out users from the main tabs to login. The graph itself is only composed once the
 * auth check has finished.
 */
package com.norvotia.followread.navigation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.SystemClock
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.norvotia.followread.api.models.isBackendImportPipelineDone
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.data.FeaturedRepository
import com.norvotia.followread.data.LocalDataCleaner
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.importsession.ImportFlowLog
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.appupdate.AppUpdateDialogCenter
import com.norvotia.followread.ui.appupdate.AppUpdateDialogHost
import com.norvotia.followread.ui.appupdate.AppUpdateViewModel
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.history.HistoryViewModel
import com.norvotia.followread.ui.main.MainTab
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.FollowReadViewModel
import com.norvotia.followread.ui.player.SegmentAdjustmentViewModel
import com.norvotia.followread.ui.resources.FeaturedViewModel
import kotlinx.coroutines.delay

/**
 * Builds the navigation host and its shared state. Everything created here with remember lives
 * only as long as this composable stays in composition, and is handed down to the destinations as
 * plain parameters.
 */
@Composable
fun NavGraph(
    controller: NavHostController = rememberNavController(),
    tokenStore: TokenStore,
    authRepo: AuthRepository,
    studyRepo: StudyRepository,
    featuredRepo: FeaturedRepository,
    playbackStores: Map<String, PlaybackSettingsStore>,
    mediaCache: MediaCacheRepository,
    localDataCleaner: LocalDataCleaner,
    appDatabase: AppDatabase
) {
    // Created with remember rather than viewModel(), so this instance is tied to NavGraph's
    // composition, not to a ViewModelStoreOwner. Every auth-related destination below receives
    // this same object.
    val authVm = remember { AuthViewModel(authRepo, tokenStore) }
    val authState by authVm.uiState.collectAsState()
    // Kept as a State object so that SelectedTabSetter can write to it directly. The delegated
    // selectedTab is for reading and writing inside this function.
    val selectedTabState = remember { mutableStateOf(MainTab.HOME) }
    var selectedTab by selectedTabState
    // A pending tag filter for the library tab. The main tabs screen receives it and clears it
    // again through onClearTagFilter.
    var tagToFilterOnReturn by remember { mutableStateOf<String?>(null) }
    var isPoppingToTag by remember { mutableStateOf(false) }
    
    // 存在待筛选标签时，切换到资料库Tab
    LaunchedEffect(tagToFilterOnReturn) {
        // The effect is keyed on the tag value, so it runs on every change; clearing the tag back
        // to null leaves the selected tab as it is.
        if (tagToFilterOnReturn != null) {
            selectedTab = MainTab.HISTORY
        }
    }
    
    // 标记出栈后稍作延迟再返回上一页
    LaunchedEffect(isPoppingToTag) {
        // The effect reruns only when the flag changes value. Resetting it to false after the pop
        // is what lets a later true trigger another pop.
        if (isPoppingToTag) {
            kotlinx.coroutines.delay(50)
            controller.popBackStack()
            isPoppingToTag = false
        }
    }

    // ViewModel 与播放器存储
    val followReadVmStore = remember { mutableStateMapOf<String, FollowReadViewModel>() }
    val followAlongVmStore = remember { mutableStateMapOf<String, FollowAlongViewModel>() }
    val segmentAdjVmStore  = remember { mutableStateMapOf<String, SegmentAdjustmentViewModel>() }
    val exoPlayerStore     = remember { mutableStateMapOf<String, ExoPlayer>() }
    val segmentAdjExoPlayerStore = remember { mutableStateMapOf<String, ExoPlayer>() }

    val scope = rememberCoroutineScope()
    val historyVm = remember { HistoryViewModel(studyRepo, mediaCache) }
    val featuredVm = remember { FeaturedViewModel(featuredRepo) }
    val importSession by MaterialImportSession.state.collectAsState()

    // 导入处理中时轮询素材状态，最长 45 分钟
    LaunchedEffect(importSession.activePublicId, importSession.serverProcessingMessage) {
        val pid = importSession.activePublicId
        // Polling needs both an active id and a processing message; if either is missing the
        // effect only logs and exits.
        if (pid.isNullOrBlank() || importSession.serverProcessingMessage == null) {
            ImportFlowLog.d("importPoll skipped activePid=$pid serverMsg=${importSession.serverProcessingMessage}")
            return@LaunchedEffect
        }
        ImportFlowLog.d("importPoll started activePid=$pid")
        // elapsedRealtime is monotonic, so a change to the wall clock cannot shorten or stretch
        // the timeout.
        val startWall = SystemClock.elapsedRealtime()
        // 45 × 60,000 = 2,700,000 ms. At one tick every 2,500 ms, that allows at most about 1,080
        // ticks before the session is reset, fewer once request time is counted.
        val maxDurationMs = 45 * 60_000L
        // Reads the live session value on each pass instead of the captured importSession. This
        // lets the loop notice when the message is cleared elsewhere, for example by
        // markCompletedAndClear.
        while (MaterialImportSession.state.value.serverProcessingMessage != null) {
            // The timeout is checked before each wait. On expiry the session is reset and the
            // library reloaded instead of being left in a processing state.
            if (SystemClock.elapsedRealtime() - startWall >= maxDurationMs) {
                ImportFlowLog.w("importPoll timeout 45m → session reset + loadMaterials")
                MaterialImportSession.reset()
                historyVm.loadMaterials()
                break
            }
            // The wait comes first, so the first request goes out 2.5 s after the loop starts.
            // delay is also a cancellation point, so the loop stops when the effect's keys change
            // or NavGraph leaves composition.
            delay(2500)
            // The id is read again on every tick and may differ from the pid captured when the
            // effect started; the request always uses the current one.
            val cur = MaterialImportSession.state.value.activePublicId
            if (cur.isNullOrBlank()) {
                ImportFlowLog.d("importPoll break: activePublicId became null")
                break
            }
            // getMaterial returns a Result. A failed request is only logged, and the loop keeps
            // polling until the message clears, the id goes blank or the timeout hits.
            val r = studyRepo.getMaterial(cur)
            r.fold(
                onSuccess = { m ->
                    val ready = m.isBackendImportPipelineDone()
                    val failed = m.importStatus.equals("failed", ignoreCase = true)
                    ImportFlowLog.d(
                        "importPoll tick cur=$cur importStatus=${m.importStatus} importStage=${m.importStage} done=$ready failed=$failed err=${m.importErrorMessage}",
                    )
                    if (ready) {
                        // The done check comes before the failed check, so a material that reports
                        // both is treated as completed.
                        MaterialImportSession.markCompletedAndClear()
                        historyVm.refreshLibraryAfterImportOutcome(cur)
                    } else if (failed) {
                        // After marking the failure, the loop still continues only while the
                        // session's processing message is non-null.
                        MaterialImportSession.markFailed(cur, m.importErrorMessage)
                        historyVm.refreshLibraryAfterImportOutcome(cur)
                    }
                },
                onFailure = { ex ->
                    ImportFlowLog.w("importPoll getMaterial failed cur=$cur: ${ex.message}")
                },
            )
        }
        ImportFlowLog.d("importPoll loop ended (serverMsg cleared or broke)")
    }
    // Unlike the remembered view models above, this one comes from viewModel() with a factory, so
    // it is scoped to the surrounding ViewModelStoreOwner.
    val appUpdateVm: AppUpdateViewModel = viewModel(
        factory = AppUpdateViewModel.Factory(NetworkModule.apiService, LocalContext.current),
    )
    // The Unit key makes the cold-start check run once each time NavGraph enters composition.
    LaunchedEffect(Unit) {
        appUpdateVm.checkOnColdStart()
    }
    LaunchedEffect(appUpdateVm) {
        // collect suspends for as long as the flow keeps emitting. Keying the effect on
        // appUpdateVm restarts the collection if a different view model instance is ever supplied.
        AppUpdateDialogCenter.forceUpdateEvents.collect(AppUpdateCollector(appUpdateVm))
    }
    val appUpdateState by appUpdateVm.uiState.collectAsState()

    // 跟读页是否横屏：用于控制系统状态栏隐藏/显示
    val currentBackStackEntry by controller.currentBackStackEntryAsState()
    // This is the route pattern, not the filled-in path. For example,
    // "follow_along_favorite/{materialPublicId}/{segmentIndex}" is matched below by its prefix
    // "follow_along_favorite/".
    val currentRoute = currentBackStackEntry?.destination?.route
    val context = LocalContext.current
    val activity = context as? Activity

    // 跟读区页面使用横屏全屏沉浸式
    val isImmersivePlayback = currentRoute != null && (
        currentRoute.startsWith("follow_along/") ||
            currentRoute.startsWith("follow_along_favorite/")
    )
    // SideEffect runs after every successful recomposition, but it only applies the landscape and
    // hidden-bars state. Undoing that state is left to the DisposableEffect below.
    SideEffect {
        activity?.let { a ->
            val isLandscape = isImmersivePlayback
            if (isLandscape) {
                a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                // With decorFitsSystemWindows set to false, content draws behind the system bars.
                // The bars are hidden and come back only transiently after a swipe.
                WindowCompat.setDecorFitsSystemWindows(a.window, false)
                // This local name shadows the NavHostController parameter inside the let block;
                // here it refers to the window insets controller.
                val controller = WindowInsetsControllerCompat(a.window, a.window.decorView)
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }
    // When the immersive route leaves the top (or NavGraph leaves composition), undo the landscape
    // lock and show the system bars again.
    DisposableEffect(activity, isImmersivePlayback) {
        // onDispose runs when either key changes or NavGraph leaves composition, and it sees the
        // previous isImmersivePlayback. The window is therefore restored only when leaving the
        // immersive state, not when entering it.
        onDispose {
            // A recreation keeps the lock: the new activity is still on the immersive route.
            if (isImmersivePlayback) {
                activity?.takeUnless { it.isChangingConfigurations }?.let { a ->
                    a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    WindowCompat.setDecorFitsSystemWindows(a.window, true)
                    WindowInsetsControllerCompat(a.window, a.window.decorView)
                        .show(WindowInsetsCompat.Type.systemBars())
                }
            }
        }
    }

    // 未登录且位于主页时，自动回到登录页
    LaunchedEffect(authState.authChecking, authState.isLoggedIn, currentRoute) {
        // Only fires on the main tabs route, after the auth check has settled. popUpTo with
        // inclusive removes the main tabs entry, so pressing back from login does not return to
        // it.
        if (!authState.authChecking && !authState.isLoggedIn && currentRoute == Route.MainTabs.path) {
            controller.navigate(Route.Login.path) {
                popUpTo(Route.MainTabs.path) { inclusive = true }
            }
        }
    }

    val user = authState.user
    // A null user or a non-member both give false.
    val paidMemberState = rememberUpdatedState(user?.isMember == true)
    // The remembered lambda keeps the same identity across recompositions, while
    // rememberUpdatedState makes it return the latest membership value each time it is called.
    val paidMemberCheck: () -> Boolean = remember { { paidMemberState.value } }

    Box(modifier = Modifier.fillMaxSize()) {
        // While the auth check runs, nothing inside the Box is composed: neither the NavHost nor
        // the update dialog. The start destination is therefore picked only from a settled login
        // state.
        if (authState.authChecking) return@Box

        NavHost(
        navController = controller,
        startDestination = if (authState.isLoggedIn) Route.MainTabs.path else Route.Login.path,
        ) {
        composable(Route.MainTabs.path) {
            mainTabsScreen(
                studyRepo = studyRepo,
                tokenStore = tokenStore,
                mediaCache = mediaCache,
                selectedTab = selectedTab,
                onSelectedTabChange = SelectedTabSetter(selectedTabState),
                tagToFilterOnReturn = tagToFilterOnReturn,
                onClearTagFilter = { tagToFilterOnReturn = null },
                authState = authState,
                controller = controller,
                authVm = authVm,
                historyVm = historyVm,
                scope = scope,
                featuredVm = featuredVm,
            )
        }

        // 百度网盘
        composable(Route.BaiduNetdisk.path) {
            baiduNetdiskScreen(
                studyRepo = studyRepo,
                tokenStore = tokenStore,
                mediaCache = mediaCache,
                controller = controller,
                selectedTab = selectedTab,
            )
        }

        composable(Route.Membership.path) {
            membershipScreen(
                controller = controller,
                authVm = authVm,
                selectedTab = selectedTab,
            )
        }

        composable(Route.Login.path) {
            loginScreen(authVm, controller)
        }

        composable(Route.Settings.path) {
            // Settings receives the database, media cache, context and LocalDataCleaner along with
            // the auth and update view models, since its screen function works with all of them.
            settingsScreen(
                appUpdateVm,
                appDatabase,
                mediaCache,
                context,
                controller,
                authState,
                authVm,
                scope,
                localDataCleaner,
            )
        }

        // 账号安全
        composable(Route.ProfileEdit.path) {
            profileEditScreen(authVm, controller)
        }

        composable(Route.BindPhone.path) {
            bindPhoneScreen(authVm, controller)
        }

        composable(Route.ChangePassword.path) {
            changePasswordScreen(authVm, controller)
        }

        // 书页扫描演示
        composable(Route.BookPageScanDemo.path) {
            bookPageScanDemoScreen(controller)
        }

        // 意见反馈
        composable(Route.Feedback.path) {
            feedbackScreen(controller)
        }

        // 邀请好友
        composable(Route.InviteFriends.path) {
            inviteFriendsScreen(studyRepo, controller)
        }

        // 积分兑换
        composable(Route.PointsExchange.path) {
            pointsExchangeScreen(studyRepo, controller, authVm)
        }

        // 我的积分明细
        composable(Route.PointsLogs.path) {
            pointsLogsScreen(studyRepo, controller)
        }

        // 会员导入配额
        composable(Route.ImportQuotaDetail.path) {
            importQuotaDetailScreen(authRepo, controller)
        }

        // 我的订单
        composable(Route.MyOrders.path) {
            myOrdersScreen(studyRepo, controller)
        }

        // 系统消息
        composable(Route.SysMessages.path) {
            sysMessagesScreen(studyRepo, controller)
        }

        // 内嵌 Web 页
        composable(
            route = Route.WebPage.path,
            arguments = listOf(
                navArgument("encodedUrl") { type = NavType.StringType },
                navArgument("encodedTitle") { type = NavType.StringType },
            ),
        ) { backStackEntry ->
            webPageScreen(controller)
        }

        // 推荐影视详情页
        composable(
            Route.FeaturedDetail.path,
            arguments = listOf(navArgument("contentId") { type = NavType.LongType }),
        ) { backStackEntry ->
            featuredDetailScreen(featuredVm, controller)
        }

        // 签到历史
        composable(Route.CheckinHistory.path) {
            checkinHistoryScreen(studyRepo, controller)
        }

        // 法律与信息
        composable(Route.UserAgreement.path) {
            userAgreementScreen(controller)
        }

        composable(Route.PrivacyPolicy.path) {
            privacyPolicyScreen(controller)
        }

        composable(Route.MinorPrivacyPolicy.path) {
            minorPrivacyPolicyScreen(controller)
        }

        composable(Route.MembershipAgreement.path) {
            membershipAgreementScreen(controller)
        }

        // 帮助与反馈
        composable(Route.Faq.path) {
            faqScreen(controller)
        }

        composable(Route.UserManual.path) {
            userManualScreen(controller)
        }

        // 积分规则
        composable(Route.PointsRules.path) {
            pointsRulesScreen(controller)
        }

        // 跟读页退出过渡：淡出并轻微缩小
        val followReadExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
            fadeOut(animationSpec = tween(durationMillis = 320)) +
            scaleOut(
                targetScale = 0.94f,
                transformOrigin = TransformOrigin(0.5f, 0.5f),
                animationSpec = tween(durationMillis = 320),
            )
        }
        // Currently identical to the forward exit transition: a 320 ms fade plus a scale-down to
        // 94 % around the centre. Keeping it separate lets back navigation be tuned on its own.
        val followReadPopExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
            fadeOut(animationSpec = tween(durationMillis = 320)) +
            scaleOut(
                targetScale = 0.94f,
                transformOrigin = TransformOrigin(0.5f, 0.5f),
                animationSpec = tween(durationMillis = 320),
            )
        }

        // 跟读页
        composable(
            "follow_read/{materialPublicId}/{durationSec}",
            arguments = listOf(
                navArgument("materialPublicId") { type = NavType.StringType },
                navArgument("durationSec") { type = NavType.IntType },
            ),
            exitTransition = followReadExitTransition,
            popExitTransition = followReadPopExitTransition,
        ) { backStackEntry ->
            followReadScreen(
                studyRepo = studyRepo,
                followReadVmStore = followReadVmStore,
                playbackStores = playbackStores,
                mediaCache = mediaCache,
                paidMemberCheck = paidMemberCheck,
                exoPlayerStore = exoPlayerStore,
                isPoppingToTag = isPoppingToTag,
                onSetIsPoppingToTag = { isPoppingToTag = it },
                controller = controller,
                activity = activity
            )
        }

        // Both indices are read as strings and parsed by the destination.
        composable(
            route = Route.TvCast.path,
            arguments = listOf(
                navArgument("materialPublicId") { type = NavType.StringType },
                navArgument("initialSegmentIndex") { type = NavType.StringType },
                navArgument("textDisplayMode") { type = NavType.StringType },
                navArgument("source") { type = NavType.StringType },
            ),
            exitTransition = { fadeOut(animationSpec = tween(durationMillis = 320)) },
            popExitTransition = { fadeOut(animationSpec = tween(durationMillis = 320)) },
        ) { backStackEntry ->
            tvCastScreen(
                followAlongVmStore = followAlongVmStore,
                studyRepo = studyRepo,
                followReadVmStore = followReadVmStore,
                playbackStores = playbackStores,
                mediaCache = mediaCache,
                paidMemberCheck = paidMemberCheck,
                exoPlayerStore = exoPlayerStore,
                controller = controller
            )
        }

        // No arguments list is given, so materialPublicId uses the default string type.
        composable(
            route = "practice/{materialPublicId}",
        ) {
            practiceScreen(
                followReadVmStore = followReadVmStore,
                studyRepo = studyRepo,
                playbackStores = playbackStores,
                mediaCache = mediaCache,
                paidMemberCheck = paidMemberCheck,
                exoPlayerStore = exoPlayerStore,
                controller = controller
            )
        }

        // 笔记核心分析
        composable(
            Route.CoreAnalysis.path,
            arguments = listOf(navArgument("materialPublicId") { type = NavType.StringType }),
        ) { backStackEntry ->
            coreAnalysisScreen(studyRepo, controller, paidMemberCheck)
        }

        // 笔记两两练句
        composable(
            Route.SentencePractice.path,
            arguments = listOf(navArgument("materialPublicId") { type = NavType.StringType }),
        ) { backStackEntry ->
            sentencePracticeScreen(studyRepo, paidMemberCheck, controller)
        }

        // 笔记两两练词
        composable(
            Route.PhrasePractice.path,
            arguments = listOf(navArgument("materialPublicId") { type = NavType.StringType }),
        ) { backStackEntry ->
            phrasePracticeScreen(studyRepo, paidMemberCheck, controller)
        }

        // 切分微调（单段编辑器）
        composable(
            Route.SegmentAdjustment.path,
            arguments = listOf(navArgument("materialPublicId") { type = NavType.StringType }),
            enterTransition = {
                androidx.compose.animation.slideInVertically(
                    animationSpec = tween(durationMillis = 380),
                    initialOffsetY = { it },
                )
            },
        ) { backStackEntry ->
            segmentAdjustmentScreen(
                followReadVmStore = followReadVmStore,
                paidMemberCheck = paidMemberCheck,
                segmentAdjVmStore = segmentAdjVmStore,
                studyRepo = studyRepo,
                playbackStores = playbackStores,
                mediaCache = mediaCache,
                segmentAdjExoPlayerStore = segmentAdjExoPlayerStore,
                controller = controller,
                exoPlayerStore = exoPlayerStore
            )
        }

        // 跟读区
        composable(
            Route.FollowAlong.path,
        ) { backStackEntry ->
            followAlongScreen(
                followAlongVmStore = followAlongVmStore,
                followReadVmStore = followReadVmStore,
                studyRepo = studyRepo,
                mediaCache = mediaCache,
                exoPlayerStore = exoPlayerStore,
                controller = controller,
                playbackStores = playbackStores,
                paidMemberCheck = paidMemberCheck
            )
        }

        // 跟读区（单句收藏）
        composable(
            "follow_along_favorite/{materialPublicId}/{segmentIndex}",
        ) { backStackEntry ->
            followAlongFavoriteScreen(
                followAlongVmStore = followAlongVmStore,
                followReadVmStore = followReadVmStore,
                studyRepo = studyRepo,
                mediaCache = mediaCache,
                exoPlayerStore = exoPlayerStore,
                controller = controller,
                playbackStores = playbackStores,
                paidMemberCheck = paidMemberCheck,
            )
        }
    }

    // Placed after the NavHost in the same Box, so the update dialog is drawn on top of whichever
    // destination is showing.
    AppUpdateDialogHost(
        uiState = appUpdateState,
        onLaterOptional = { appUpdateVm.dismissOptional() },
        onHideOptionalAfterOpen = { appUpdateVm.hideOptionalDialogOnly() },
    )

    }
}
