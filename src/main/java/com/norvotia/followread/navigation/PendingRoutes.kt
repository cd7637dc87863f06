package com.norvotia.followread.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavHostController
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.FollowReadViewModel

/*
 * Routes whose screens are not in the build yet. Each shows a placeholder page with a back action,
 * and takes the arguments NavGraph passes, so NavGraph stays as it is. Each later issue removes its
 * routes from this file; the file is deleted when it is empty.
 */

@Composable
private fun PendingRoute(title: String, controller: NavHostController) {
    Column(Modifier.fillMaxSize()) {
        BrandedSecondaryTopBar(title = title, onBack = { controller.popBackStack() })
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("该功能暂未开放")
        }
    }
}

@Composable
internal fun AnimatedContentScope.bookPageScanDemoScreen(controller: NavHostController) =
    PendingRoute("书页扫描", controller)

@Composable
internal fun AnimatedContentScope.tvCastScreen(
    followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>, studyRepo: StudyRepository,
    followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, playbackStores: Map<String, PlaybackSettingsStore>,
    mediaCache: MediaCacheRepository, paidMemberCheck: () -> Boolean, exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    controller: NavHostController,
) = PendingRoute("投屏", controller)

