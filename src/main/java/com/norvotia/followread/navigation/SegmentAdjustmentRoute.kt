/*
 * Composable destination for segment adjustment, keyed by the materialPublicId route argument. It
 * reuses or creates a SegmentAdjustmentViewModel and a dedicated ExoPlayer held in shared snapshot
 * maps, so both survive recomposition. On entry it pauses the main player for the same material,
 * then renders SegmentAdjustmentScreen. Every exit reloads the follow-read material, releases and
 * removes the segment player and view model, and pops the back stack.
 */
package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.common.toastCenter
import com.norvotia.followread.ui.player.FollowReadViewModel
import com.norvotia.followread.ui.player.SegmentAdjustmentScreen
import com.norvotia.followread.ui.player.SegmentAdjustmentViewModel

internal class SegmentAdjustmentRoute(
    private val followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    private val paidMemberCheck: () -> Boolean,
    private val segmentAdjVmStore: SnapshotStateMap<String, SegmentAdjustmentViewModel>,
    private val studyRepo: StudyRepository,
    private val playbackStores: Map<String, PlaybackSettingsStore>,
    private val mediaCache: MediaCacheRepository,
    private val segmentAdjExoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    private val navController: NavHostController,
    private val exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing argument becomes an empty string, which is still used as the store key.
        val materialPublicId = backStackEntry.arguments?.getString("materialPublicId").orEmpty()
        val context = LocalContext.current
        val segmentAdjVm = remember(materialPublicId) {
            // The store is checked first, so an existing view model is reused. A new one is built
            // only on a miss, and the "segment_adjustment" settings store must be present or the
            // !! throws.
            segmentAdjVmStore[materialPublicId] ?: SegmentAdjustmentViewModel(
                studyRepo = studyRepo,
                playbackSettingsStore = playbackStores["segment_adjustment"]!!,
                mediaCache = mediaCache,
                isPaidMember = paidMemberCheck,
            ).also { segmentAdjVmStore[materialPublicId] = it }
        }
        val segmentAdjPlayer = remember(materialPublicId) {
            // This player lives in its own store, separate from exoPlayerStore, so it never
            // replaces the follow-read player.
            segmentAdjExoPlayerStore[materialPublicId] ?: ExoPlayer.Builder(context).build().also {
                segmentAdjExoPlayerStore[materialPublicId] = it
            }
        }
        // 分段结束后刷新跟读页并返回
        val followReadVm = followReadVmStore[materialPublicId]
        // Removing both entries ensures the next visit builds a fresh player and view model rather
        // than reusing released ones.
        val exitSegmentAdjustment: () -> Unit = {
            if (followReadVm != null) {
                followReadVm.loadMaterial(materialPublicId)
            }
            segmentAdjPlayer.release()
            segmentAdjExoPlayerStore.remove(materialPublicId)
            segmentAdjVmStore.remove(materialPublicId)
            navController.popBackStack()
        }
        // Runs once per materialPublicId. It stops the main player and passes that player's
        // current position to the follow-read view model.
        LaunchedEffect(materialPublicId) {
            exoPlayerStore[materialPublicId]?.let { pausePlayer ->
                pausePlayer.playWhenReady = false
                pausePlayer.pause()
                followReadVmStore[materialPublicId]?.pauseOnAppBackground(pausePlayer.currentPosition)
            }
        }
        // A locked feature shows a toast, then leaves through the same exit path as back and home.
        SegmentAdjustmentScreen(
            materialPublicId = materialPublicId,
            segmentAdjVm = segmentAdjVm,
            segmentPlayer = segmentAdjPlayer,
            isPaidUser = paidMemberCheck,
            onLockClick = {
                toastCenter(context, "该功能需要开通会员后使用")
                exitSegmentAdjustment()
            },
            onBack = exitSegmentAdjustment,
            onHome = exitSegmentAdjustment,
        )
    }
}
