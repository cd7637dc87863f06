/*
 * Builds the TV cast route's content. It reads route arguments, using defaults when they are
 * missing or unparsable: segment 0, text display mode 2, and a source resolved by
 * TvCastSource.fromRouteValue. It then gets or creates the follow-read view model, the
 * follow-along view model and an ExoPlayer in maps keyed by material id, so other destinations
 * using the same maps share these instances. It passes them to TvCastScreen with a study duration
 * of 0 and no dubbing view model. The tvCastScreen wrapper invokes that content directly, so it
 * must be composed inside a navigation destination, whose view model store owner is the back stack
 * entry.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.ui.cast.TvCastScreen
import com.norvotia.followread.ui.cast.TvCastSource
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.FollowReadViewModel

/** 投屏页目的地定义。 */
fun tvCastDestination(
    followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>,
    studyRepo: StudyRepository,
    followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    playbackStores: Map<String, PlaybackSettingsStore>,
    mediaCache: MediaCacheRepository,
    paidMemberCheck: () -> Boolean,
    exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val materialPublicId =
        backStackEntry.arguments?.getString("materialPublicId").orEmpty()
    val initialSegmentIndex =
        backStackEntry.arguments
            ?.getString("initialSegmentIndex")
            ?.toIntOrNull()
            ?: 0
    // 未传或无法解析时使用默认文本显示模式 2
    val textDisplayMode =
        backStackEntry.arguments
            ?.getString("textDisplayMode")
            ?.toIntOrNull()
            ?: 2
    val source =
        TvCastSource.fromRouteValue(backStackEntry.arguments?.getString("source"))

    val context = LocalContext.current

    val studyStatsStore =
        remember {
            // Remembered with no keys, so recompositions of this entry reuse one store. It takes
            // the application context, not the screen's.
            StudyStatsStore(
                context.applicationContext,
            )
        }
    val followReadVm =
        remember(materialPublicId) {
            // The map outlives this composable, so an existing view model for the material is
            // reused. The remember key only repeats this lookup when the material id changes.
            followReadVmStore.getOrPut(materialPublicId) {
                // Needs a "follow_read" entry in playbackStores; the non-null assertion throws if
                // that entry is absent.
                FollowReadViewModel(
                    studyRepo = studyRepo,
                    playbackSettingsStore = playbackStores["follow_read"]!!,
                    mediaCache = mediaCache,
                    studyStatsStore = studyStatsStore,
                    isPaidMember = paidMemberCheck,
                )
            }
        }
    val followAlongVm =
        followAlongVmStore.getOrPut(materialPublicId) {
            // This lookup is not wrapped in remember, so it runs on every recomposition. After the
            // first call, getOrPut returns the stored instance.
            FollowAlongViewModel(
                studyRepo = studyRepo,
                mediaCache = mediaCache,
                studyStatsStore = studyStatsStore,
            )
        }
    // 按素材复用同一个 ExoPlayer
    val sharedPlayer =
        remember(materialPublicId) {
            // Keeping the player in the shared map lets other screens using exoPlayerStore see the
            // same player, including its position and playWhenReady state.
            exoPlayerStore.getOrPut(materialPublicId) {
                // Built from the composition's current context, unlike the stats store, which uses
                // the application context.
                ExoPlayer
                    .Builder(context)
                    .build()
            }
        }
    TvCastScreen(
        materialPublicId = materialPublicId,
        studyDurationMinutes = 0,
        selectedIndex = initialSegmentIndex,
        tvCastSource = source,
        followReadViewModel = followReadVm,
        followAlongViewModel = followAlongVm,
        dubbingViewModel = null,
        exoPlayer = sharedPlayer,
        studyRepo = studyRepo,
        onBack = { navController.popBackStack() },
        initialTextDisplayMode = textDisplayMode,
    )
}

/** The tv_cast route's content, for the entry being composed. */
@Composable
internal fun AnimatedContentScope.tvCastScreen(
    followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>, studyRepo: StudyRepository,
    followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, playbackStores: Map<String, PlaybackSettingsStore>,
    mediaCache: MediaCacheRepository, paidMemberCheck: () -> Boolean, exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    controller: NavHostController,
) = tvCastDestination(
    followAlongVmStore, studyRepo, followReadVmStore, playbackStores, mediaCache, paidMemberCheck, exoPlayerStore, controller,
)(this, LocalViewModelStoreOwner.current as NavBackStackEntry)
