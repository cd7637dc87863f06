/*
 * Renders the main tabbed screen for one navigation back-stack entry and wires each tab's
 * callbacks to navigation, the shared media cache and the import pipeline. The class is the
 * composable content lambda itself. Its constructor carries the repositories, view models and
 * mutable tab and tag-filter state that are shared across recompositions. Each composition
 * remembers an upload view model and its settings store, watches the Wi-Fi-only preference, and
 * registers a media picker whose result starts an import. Opening a history record first stages
 * playback state in the media cache and then navigates to the player, fetching the lesson snapshot
 * when no payload is attached.
 */
package com.norvotia.followread.navigation

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.data.AsrSettingsStore
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.auth.AuthUiState
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.history.HistoryViewModel
import com.norvotia.followread.ui.home.HomeTab
import com.norvotia.followread.ui.home.HomeViewModel
import com.norvotia.followread.ui.main.MainTab
import com.norvotia.followread.ui.main.MainTabScreen
import com.norvotia.followread.ui.resources.FeaturedViewModel
import com.norvotia.followread.ui.upload.UploadViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavGraphBackStackContent(
    private val studyRepo: StudyRepository,
    private val tokenStore: TokenStore,
    private val mediaCache: MediaCacheRepository,
    private val selectedTabState: MutableState<MainTab>,
    private val tagToFilterState: MutableState<String>,
    private val authState: State<AuthUiState>,
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
    private val historyVm: HistoryViewModel,
    private val scope: CoroutineScope,
    private val featuredVm: FeaturedViewModel,
) :
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    /**
     * Ignores both the animation scope and the back-stack entry, so everything drawn comes from
     * constructor state and the composition-local context.
     */
    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        val context = LocalContext.current
        // Remembered so the settings store and the view model built on it survive recomposition,
        // and both get the application context rather than the composition's context.
        val importSettingsStore = remember { AsrSettingsStore(context.applicationContext) }
        val uploadVm = remember {
            UploadViewModel(
                context.applicationContext,
                studyRepo,
                tokenStore,
                mediaCache,
                importSettingsStore,
            )
        }
        // The screen recomposes whenever the upload view model publishes a new UI state.
        val uploadUi by uploadVm.uiState.collectAsState()
        // This scope is tied to the composition, so imports and snapshot fetches launched from it
        // are cancelled if this content leaves composition.
        val uploadScope = rememberCoroutineScope()
        // Starts as true until the store emits, so a pick made before the first value arrives is
        // treated as Wi-Fi-only.
        val wifiOnlyForPick by importSettingsStore.wifiOnlyImport.collectAsState(initial = true)
        // A cancelled pick delivers a null uri, which is ignored.
        val pickImportMedia =
            rememberLauncherForActivityResult(GetContentAudioVideo()) { uri ->
                if (uri != null) {
                    // The import session's state is read once, at pick time; while an import is
                    // running or processing, the new pick is dropped with a toast.
                    val importBusy =
                        MaterialImportSession.state.value.isImportingOrProcessing
                    if (importBusy) {
                        context.toastCenter("当前已有导入任务处理中，请等待完成后再导入下一条")
                    } else {
                        // Switches to the History tab before the upload coroutine starts.
                        selectedTabState.value = MainTab.HISTORY
                        uploadScope.launch {
                            // Within one coroutine the pipeline is begun first and the upload from
                            // the picked uri follows.
                            MaterialImportSession.beginPipeline()
                            uploadVm.uploadFromUri(uri)
                        }
                    }
                }
            }

        // totalImportSeconds is null with no user and 0 for a user whose value is null.
        // isAccountLoading is true only while loading with no user yet, so a refresh over an
        // existing user keeps showing that user.
        MainTabScreen(
            selectedTab = selectedTabState.value,
            onSelectTab = { selectedTabState.value = it },
            tagToFilter = tagToFilterState.value,
            onClearTagFilter = { tagToFilterState.value = "" },
            studyRepo = studyRepo,
            totalImportSeconds = authState.value.user?.let { it.totalImportSeconds ?: 0 },
            isAccountLoading = authState.value.isUserLoading && authState.value.user == null,
            isMember = authState.value.user?.isMember,
            hasPhone = !authState.value.user?.phone.isNullOrBlank(),
            onNavigateBuyCourse = { navController.navigate(Routes.BUY_COURSE) },
            onPickAudio = {
                if (wifiOnlyForPick && !isOnWifi(context)) {
                    // When Wi-Fi-only is on and the device is not on Wi-Fi, the picker is never
                    // opened.
                    context.toastCenter("当前仅允许 Wi-Fi 传输，请连接 Wi-Fi 或在「学习」→「上传音视频」中关闭仅 Wi-Fi")
                } else {
                    // Opens the content picker limited to the accepted audio and video MIME types.
                    pickImportMedia.launch(GetContentAudioVideo.ACCEPT_MIME_TYPES)
                }
            },
            onPickAudioIfAllowed = {
                when {
                    // Navigates to the upload route when Wi-Fi-only is off, or when it is on and
                    // Wi-Fi is present; only Wi-Fi-only without Wi-Fi shows the toast.
                    !wifiOnlyForPick ->
                        navController.navigate(Routes.UPLOAD)
                    !isOnWifi(context) ->
                        context.toastCenter("当前仅允许 Wi-Fi 传输，请连接 Wi-Fi 或在「学习」→「上传音视频」中关闭仅 Wi-Fi")
                    else ->
                        navController.navigate(Routes.UPLOAD)
                }
            },
            uploadState = uploadUi,
            onClearUploadError = { authVm.refresh() },
            onUploadAndTranscribe = uploadVm::uploadAndTranscribeAudio,
            homeTabContent = { showUploadSheet ->
                val homeVm = remember { HomeViewModel(studyRepo, mediaCache) }
                HomeTab(
                    viewModel = homeVm,
                    isLoggedIn = authState.value.isLoggedIn,
                    studyRepository = studyRepo,
                    user = authState.value.user,
                    isMember = authState.value.user?.isMember,
                    onOpenVocabReview = {
                        if (authState.value.isLoggedIn) {
                            // Opens only for logged-in users, with the all-lessons-for-home set
                            // and the new-words tab; a logged-out tap does nothing.
                            navController.navigate(
                                Routes.vocabReviewLesson(
                                    Routes.VOCAB_REVIEW_LESSON_ALL_FOR_HOME,
                                    Routes.VOCAB_REVIEW_TAB_NEW,
                                ),
                            )
                        }
                    },
                    onOpenSentenceRephrase = { _, _ ->
                        navController.navigate(Routes.sentenceRephraseAll())
                    },
                    onUploadAudio = showUploadSheet,
                onPickVideoMediaForAi = { selectedTabState.value = MainTab.HISTORY },
                onOpenGlobalStudyRecords = {
                    navController.navigate(Routes.history(Routes.HISTORY_SCOPE_TOTAL))
                },
                onOpenLessonRank = { navController.navigate(Routes.LESSON_RANK) },
            )
            },
            historyTabContent = { transcribePrefsAccountKey, onGoUpload ->
                com.norvotia.followread.ui.history.HistoryTab(
                    viewModel = historyVm,
                    transcribePrefsAccountKey = transcribePrefsAccountKey,
                    onGoUpload = onGoUpload,
                    onRecordClick = { record ->
                        if (!record.aiParseCompleted) {
                            /**
                             * A record whose AI parse is incomplete never reaches the player, and
                             * the toast is shown from a coroutine on the shared scope.
                             */
                            scope.launch {
                                com.norvotia.followread.ui.common.showCenterToast(
                                    "解析未完成，当前无法查看，请稍后重试或重新导入",
                                )
                            }
                        } else {
                            // Prepares the media cache for a fresh player session. The record and
                            // playback context are stored and earlier session audio overrides are
                            // cleared before this lesson's own overrides are added.
                            mediaCache.saveLessonRecord(record)
                            mediaCache.clearFullPlayerSessionAudioOverrides()
                            mediaCache.rememberPlaybackContext(record.lessonId)
                            // A previously used local audio path is re-applied as this lesson's
                            // override, and a non-blank API audio URL is registered too; a blank
                            // URL counts as absent.
                            if (!record.lastPlaybackLocalAudioPath.isNullOrBlank()) {
                                mediaCache.putLocalAudioOverrideForPlaybackLesson(
                                    record.lessonId,
                                    record.lastPlaybackLocalAudioPath,
                                )
                            }
                            val apiAudio = record.audioUrl?.takeIf { it.isNotBlank() }
                            if (apiAudio != null) {
                                mediaCache.putAudioUrlForPlaybackLesson(record.lessonId, apiAudio)
                            }
                            if (record.beikaoLabelEnabled) {
                                // 备考/修学标签：进入播放时 AI 讲解、AI 同伴默认开启。
                                mediaCache.setAiGrammarExplainDefaultForSession(true)
                                mediaCache.setPeerSirEnabledForSession(true)
                            } else {
                                // Records without the label pass null, which clears any session
                                // default left by a previously opened labelled lesson.
                                mediaCache.setAiGrammarExplainDefaultForSession(null)
                                mediaCache.setPeerSirEnabledForSession(null)
                            }
                            // Player modes are reset to fixed values on every open, so modes
                            // chosen for the previous lesson do not carry over.
                            mediaCache.setAbDetailMode("normal")
                            mediaCache.setPlayerAudioMode("both")
                            mediaCache.setReverseSingleAudioRole(null)
                            mediaCache.clearAudioModeHintForSession()
                            // A payload already on the record is cached and the player opens at
                            // once, without a network call.
                            if (record.transcribedPayload != null) {
                                mediaCache.savePayload(record.lessonId, record.transcribedPayload)
                                navController.navigate(Routes.PLAYER)
                            } else {
                                uploadScope.launch {
                                    // Otherwise the snapshot is fetched on the composition scope,
                                    // passing the cache's audio-URL update flag and asking to
                                    // append the local override set just above.
                                    val payloadResult = studyRepo.fetchLessonSnapshotWithRetry(
                                        record.lessonId,
                                        allowAudioUrlUpdateForPlayback = mediaCache.allowAudioUrlUpdateForPlayback,
                                        appendCurrentFullPlayerSessionLocalOverride = true,
                                    )
                                    // On success the payload is cached before navigating. On
                                    // failure the exception's message is shown, or a generic
                                    // fallback when the message is null.
                                    if (payloadResult.isSuccess) {
                                        mediaCache.savePayload(record.lessonId, payloadResult.getOrThrow())
                                        navController.navigate(Routes.PLAYER)
                                    } else {
                                        com.norvotia.followread.ui.common.showCenterToast(
                                            payloadResult.exceptionOrNull()?.message ?: "无法加载该课程，请稍后重试",
                                        )
                                    }
                                }
                            }
                        }
                    },
                )
            },
            featuredTabContent = {
                com.norvotia.followread.ui.resources.FeaturedTab(
                    viewModel = featuredVm,
                    onNavigateCardDetail = { id -> navController.navigate(Routes.cardDetail(id)) },
                )
            },
            accountTabContent = {
                com.norvotia.followread.ui.account.AccountTab(
                    studyRepository = studyRepo,
                    onLoggedOut = { authVm.refresh() },
                    onLoggedIn = { authVm.refresh() },
                    loginResetVersion = authState.value.loginResetVersion,
                    onNavigateSubMenu = { route -> navController.navigate(route) },
                    onShowPurchaseRequired = { featureName ->
                        val args =
                            Uri.encode(featureName).let { encodedFeatureName ->
                                Routes.PURCHASE_REQUIRED + "?featureName=\"" + encodedFeatureName
                            }
                        navController.navigate(args)
                    },
                )
            },
        )
    }
}
