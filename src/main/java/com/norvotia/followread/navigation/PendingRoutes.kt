package com.norvotia.followread.navigation

import android.app.Activity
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
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.auth.AuthViewModel
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.main.MainTab
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.FollowReadViewModel
import com.norvotia.followread.ui.player.SegmentAdjustmentViewModel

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
internal fun AnimatedContentScope.baiduNetdiskScreen(
    studyRepo: StudyRepository, tokenStore: TokenStore, mediaCache: MediaCacheRepository,
    controller: NavHostController, selectedTab: MainTab,
) = PendingRoute("百度网盘导入", controller)

@Composable
internal fun AnimatedContentScope.membershipScreen(controller: NavHostController, authVm: AuthViewModel, selectedTab: MainTab) =
    PendingRoute("会员中心", controller)

@Composable
internal fun AnimatedContentScope.profileEditScreen(authVm: AuthViewModel, controller: NavHostController) =
    PendingRoute("编辑资料", controller)

@Composable
internal fun AnimatedContentScope.bindPhoneScreen(authVm: AuthViewModel, controller: NavHostController) =
    PendingRoute("绑定手机号", controller)

@Composable
internal fun AnimatedContentScope.bookPageScanDemoScreen(controller: NavHostController) =
    PendingRoute("书页扫描", controller)

@Composable
internal fun AnimatedContentScope.feedbackScreen(controller: NavHostController) =
    PendingRoute("问题与意见反馈", controller)

@Composable
internal fun AnimatedContentScope.inviteFriendsScreen(studyRepo: StudyRepository, controller: NavHostController) =
    PendingRoute("邀请好友", controller)

@Composable
internal fun AnimatedContentScope.sysMessagesScreen(studyRepo: StudyRepository, controller: NavHostController) =
    PendingRoute("系统消息", controller)

@Composable
internal fun AnimatedContentScope.followReadScreen(
    studyRepo: StudyRepository, followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    playbackStores: Map<String, PlaybackSettingsStore>, mediaCache: MediaCacheRepository, paidMemberCheck: () -> Boolean,
    exoPlayerStore: SnapshotStateMap<String, ExoPlayer>, isPoppingToTag: Boolean, onSetIsPoppingToTag: (Boolean) -> Unit,
    controller: NavHostController, activity: Activity?,
) = PendingRoute("跟读", controller)

@Composable
internal fun AnimatedContentScope.practiceScreen(
    followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, studyRepo: StudyRepository,
    playbackStores: Map<String, PlaybackSettingsStore>, mediaCache: MediaCacheRepository, paidMemberCheck: () -> Boolean,
    exoPlayerStore: SnapshotStateMap<String, ExoPlayer>, controller: NavHostController,
) = PendingRoute("练习", controller)

@Composable
internal fun AnimatedContentScope.coreAnalysisScreen(studyRepo: StudyRepository, controller: NavHostController, paidMemberCheck: () -> Boolean) =
    PendingRoute("核心解析", controller)

@Composable
internal fun AnimatedContentScope.sentencePracticeScreen(studyRepo: StudyRepository, paidMemberCheck: () -> Boolean, controller: NavHostController) =
    PendingRoute("句型练习", controller)

@Composable
internal fun AnimatedContentScope.phrasePracticeScreen(studyRepo: StudyRepository, paidMemberCheck: () -> Boolean, controller: NavHostController) =
    PendingRoute("短语练习", controller)

@Composable
internal fun AnimatedContentScope.segmentAdjustmentScreen(
    followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>, paidMemberCheck: () -> Boolean,
    segmentAdjVmStore: SnapshotStateMap<String, SegmentAdjustmentViewModel>, studyRepo: StudyRepository,
    playbackStores: Map<String, PlaybackSettingsStore>, mediaCache: MediaCacheRepository,
    segmentAdjExoPlayerStore: SnapshotStateMap<String, ExoPlayer>, controller: NavHostController,
    exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
) = PendingRoute("切分微调", controller)

@Composable
internal fun AnimatedContentScope.followAlongScreen(
    followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>, followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    studyRepo: StudyRepository, mediaCache: MediaCacheRepository, exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    controller: NavHostController, playbackStores: Map<String, PlaybackSettingsStore>, paidMemberCheck: () -> Boolean,
) = PendingRoute("跟读区", controller)

@Composable
internal fun AnimatedContentScope.followAlongFavoriteScreen(
    followAlongVmStore: SnapshotStateMap<String, FollowAlongViewModel>, followReadVmStore: SnapshotStateMap<String, FollowReadViewModel>,
    studyRepo: StudyRepository, mediaCache: MediaCacheRepository, exoPlayerStore: SnapshotStateMap<String, ExoPlayer>,
    controller: NavHostController, playbackStores: Map<String, PlaybackSettingsStore>, paidMemberCheck: () -> Boolean,
) = PendingRoute("跟读区", controller)
