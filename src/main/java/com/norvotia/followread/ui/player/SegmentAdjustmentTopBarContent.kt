/*
 * Renders the segment adjustment screen's top app bar with a fixed title and white content on a
 * transparent background. The navigation slot and the actions slot each build a callable from the
 * passed arguments and invoke it at once during composition. The action receives the player,
 * illustration store, material id, the shared playback, preview and slider states, and the
 * snackbar host.
 */
package com.norvotia.followread.ui.player

import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.SegmentIllustrationStore

import kotlinx.coroutines.CoroutineScope

/** 顶栏内容 */
@Composable
internal fun SegmentAdjustmentTopBarContent(
    viewModel: SegmentAdjustmentViewModel,
    onBack: () -> Unit,
    coroutineScope: CoroutineScope,
    exoPlayer: ExoPlayer,
    illustrationStore: SegmentIllustrationStore,
    materialPublicId: String,
    segmentIllustrations: MutableState<Map<Long, Uri>>,
    isWholePlaying: MutableState<Boolean>,
    isPreviewPlaying: MutableState<Boolean>,
    previewSegment: MutableState<Segment?>,
    sliderSeekedSec: MutableState<Double?>,
    snackbarHostState: SnackbarHostState
) {
    // With a transparent container, whatever is drawn behind the bar shows through; the title,
    // navigation icon and action icons all use white.
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent,
        navigationIconContentColor = Color.White,
        titleContentColor = Color.White,
        actionIconContentColor = Color.White
    )
    // The title is a constant string and does not come from the view model.
    TopAppBar(
        title = { Text("断句调整") },
        navigationIcon = { SegmentBackButton(viewModel, onBack)() },
        actions = {
            SegmentTopBarAction(
                viewModel,
                coroutineScope,
                exoPlayer,
                illustrationStore,
                materialPublicId,
                segmentIllustrations,
                isWholePlaying,
                isPreviewPlaying,
                previewSegment,
                sliderSeekedSec,
                snackbarHostState
            )()
        },
        colors = colors
    )
}
