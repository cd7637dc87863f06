/*
 * Renders the follow-along or dubbing route for one material, read from the back-stack arguments,
 * and swaps to TvCastScreen inside the same destination whenever local cast arguments are set. The
 * FollowAlongViewModel, FollowReadViewModel and ExoPlayer live in shared SnapshotStateMaps keyed
 * by the material id, so they outlive this composition and are shared between both modes. The
 * DubbingViewModel and the cast arguments are only remembered locally. Cast mode is entered
 * through the screens' cast callbacks and left through TvCastScreen's onBack, which clears the
 * arguments.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.StudyStatsStore
import com.norvotia.followread.ui.cast.TvCastScreen
import com.norvotia.followread.ui.cast.TvCastSource
import com.norvotia.followread.ui.player.DubbingScreen
import com.norvotia.followread.ui.player.DubbingViewModel
import com.norvotia.followread.ui.player.FollowAlongScreen
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.FollowReadViewModel

/** 跟读 / 配音页面的路由内容；选择投屏后在同一目的地内切换到投屏界面。 */
internal class FollowAlongDestination(private val followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>, private val followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, private val studyRepo: StudyRepository, private val mediaCache: MediaCacheRepository, private val exoPlayerStore: SnapshotStateMap<String, ExoPlayer>, private val navController: NavHostController, private val playbackStores: Map<String, PlaybackSettingsStore>, private val paidMemberCheck: () -> Boolean) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument falls back to an empty id, which is then used as the key into every
        // store.
        val materialPublicId = backStackEntry.arguments?.getString("materialPublicId") ?: ""
        // Only the exact string "1" selects dubbing; a missing argument or any other value shows
        // the follow-along screen.
        val isDubbing = backStackEntry.arguments?.getString("isDubbing") == "1"
        val followReadContext = LocalContext.current
        // Remembered without a key, so one StudyStatsStore serves this composition; it is built
        // from the application context rather than the composable's context.
        val inlineStudyStats = remember {
            StudyStatsStore(followReadContext.applicationContext)
        }
        // 非空时表示正在投屏：(first, second, 投屏来源)
        var inlineTvCastArgs by remember {
            mutableStateOf<Triple<Int, Int, TvCastSource>?>(null)
        }
        if (isDubbing) {
            // Kept only by remember, keyed on the id, so a new DubbingViewModel is made whenever
            // this destination is composed afresh or the id changes, unlike the stored view
            // models.
            val dubbingVm = remember(materialPublicId) {
                DubbingViewModel(studyRepo, mediaCache, inlineStudyStats)
            }
            // getOrPut during composition adds the view model on the first visit for this id and
            // returns the same instance afterwards.
            val followAlongVm = followAlongVmStore.getOrPut(materialPublicId) {
                FollowAlongViewModel(studyRepo, mediaCache, inlineStudyStats)
            }
            // remember skips the map lookup on recomposition; the player itself stays in the
            // shared store keyed by id.
            val followAlongPlayer = remember(materialPublicId) {
                exoPlayerStore.getOrPut(materialPublicId) {
                    ExoPlayer.Builder(followReadContext).build()
                }
            }
            // A null value means normal mode; the cast callback sets it, which recomposes into the
            // branch below.
            if (inlineTvCastArgs == null) {
                val currentFollowReadVmStore = followReadVmStore
                val currentMaterialPublicId = materialPublicId
                val currentNavController = navController
                DubbingScreen(
                    materialPublicId = materialPublicId,
                    viewModel = dubbingVm,
                    onRequestFollowRead = RefreshDubbingDoneAndPop(currentFollowReadVmStore, currentMaterialPublicId, currentNavController),
                    onNavigateToTvCast = remember {
                        { inlineDuration: Int, inlineSelectedIndex: Int, inlineResult: TvCastSource ->
                            inlineTvCastArgs = Triple(inlineDuration, inlineSelectedIndex, inlineResult)
                        }
                    }
                )
            } else {
                // The check above, in this same composition pass, guarantees the value is
                // non-null.
                val inlineTvArgs = inlineTvCastArgs!!
                // The Triple's positions map to duration and index, e.g. a callback with (30, 2,
                // source) shows 30 study minutes at index 2.
                TvCastScreen(
                    materialPublicId = materialPublicId,
                    studyDurationMinutes = inlineTvArgs.first,
                    selectedIndex = inlineTvArgs.second,
                    tvCastSource = inlineTvArgs.third,
                    followReadViewModel =
                        followReadVmStore.getOrPut(materialPublicId) {
                            // Created only if casting starts before any FollowReadViewModel exists
                            // for this id; playbackStores must contain "follow_read" or the !!
                            // throws.
                            FollowReadViewModel(
                                studyRepo,
                                playbackStores["follow_read"]!!,
                                mediaCache,
                                inlineStudyStats,
                                paidMemberCheck
                            )
                        },
                    followAlongViewModel = followAlongVm,
                    dubbingViewModel = dubbingVm,
                    exoPlayer = followAlongPlayer,
                    studyRepo = studyRepo,
                    onBack = remember {
                        {
                            // Clearing the arguments recomposes back to DubbingScreen with the
                            // same view models.
                            inlineTvCastArgs = null
                        }
                    }
                )
            }
        } else {
            // Same store and key as the dubbing branch, so both modes share one
            // FollowAlongViewModel per id.
            val followAlongVm = followAlongVmStore.getOrPut(materialPublicId) {
                FollowAlongViewModel(studyRepo, mediaCache, inlineStudyStats)
            }
            val followAlongPlayer = remember(materialPublicId) {
                exoPlayerStore.getOrPut(materialPublicId) {
                    ExoPlayer.Builder(followReadContext).build()
                }
            }
            if (inlineTvCastArgs == null) {
                val currentFollowReadVmStore = followReadVmStore
                val currentMaterialPublicId = materialPublicId
                val currentNavController = navController
                FollowAlongScreen(
                    materialPublicId = materialPublicId,
                    viewModel = followAlongVm,
                    onBack = FollowAlongBackAction(currentFollowReadVmStore, currentMaterialPublicId, currentNavController),
                    onEnterTvCast = remember {
                        { inlineDuration: Int, inlineSelectedIndex: Int, inlineResult: TvCastSource ->
                            inlineTvCastArgs = Triple(inlineDuration, inlineSelectedIndex, inlineResult)
                        }
                    }
                )
            } else {
                val inlineTvArgs2 = inlineTvCastArgs!!
                // Same cast view as the dubbing branch, but with no dubbing view model.
                TvCastScreen(
                    materialPublicId = materialPublicId,
                    studyDurationMinutes = inlineTvArgs2.first,
                    selectedIndex = inlineTvArgs2.second,
                    tvCastSource = inlineTvArgs2.third,
                    followReadViewModel =
                        followReadVmStore.getOrPut(materialPublicId) {
                            FollowReadViewModel(
                                studyRepo,
                                playbackStores["follow_read"]!!,
                                mediaCache,
                                inlineStudyStats,
                                paidMemberCheck
                            )
                        },
                    followAlongViewModel = followAlongVm,
                    dubbingViewModel = null,
                    exoPlayer = followAlongPlayer,
                    studyRepo = studyRepo,
                    onBack = remember {
                        {
                            // Returns to FollowAlongScreen; a later cast needs the callback to set
                            // new arguments.
                            inlineTvCastArgs = null
                        }
                    }
                )
            }
        }
    }
}
