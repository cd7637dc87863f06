package com.norvotia.followread.ui.cast

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar
import com.norvotia.followread.ui.player.DubbingViewModel
import com.norvotia.followread.ui.player.FollowAlongViewModel
import com.norvotia.followread.ui.player.FollowReadViewModel

/*
 * Placeholder until the TV cast issue brings the real TvCastScreen: it takes the arguments the
 * follow-along and dubbing routes pass and offers the way back. The cast issue replaces this file.
 */
@Composable
fun TvCastScreen(
    materialPublicId: String,
    studyDurationMinutes: Int,
    selectedIndex: Int,
    tvCastSource: TvCastSource,
    followReadViewModel: FollowReadViewModel,
    followAlongViewModel: FollowAlongViewModel,
    dubbingViewModel: DubbingViewModel?,
    exoPlayer: ExoPlayer,
    studyRepo: StudyRepository,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        BrandedSecondaryTopBar(title = "投屏", onBack = onBack)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("该功能暂未开放")
        }
    }
}
