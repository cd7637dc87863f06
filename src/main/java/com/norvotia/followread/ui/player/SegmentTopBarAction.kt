/*
 * Renders a white 保存 text button for the top bar. A click saves the adjustment in place on the
 * view model and launches a coroutine that persists the illustration map under the material id. It
 * then clears the playback and preview state holders, pauses the player, and launches a coroutine
 * that shows a 保存成功 snackbar. Both the store write and the snackbar run on the given scope, so the
 * click handler returns without waiting for either.
 */
package com.norvotia.followread.ui.player

import android.net.Uri
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.SegmentIllustrationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SegmentTopBarAction(
    private val viewModel: SegmentAdjustmentViewModel,
    private val coroutineScope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val illustrationStore: SegmentIllustrationStore,
    private val materialPublicId: String,
    private val segmentIllustrations: MutableState<Map<Long, Uri>>,
    private val isWholePlaying: MutableState<Boolean>,
    private val isPreviewPlaying: MutableState<Boolean>,
    private val previewSegment: MutableState<Segment?>,
    private val sliderSeekedSec: MutableState<Double?>,
    private val snackbarHostState: SnackbarHostState,
) {

    @Composable
    operator fun invoke() {
        TextButton(
            content = { Text("保存") },
            colors = ButtonDefaults.textButtonColors(
                contentColor = Color.White
            ),
            onClick = {
                viewModel.saveAdjustmentInPlace()
                coroutineScope.launch {
                    // The map is read when the coroutine runs rather than at click time, and the
                    // store receives the whole map with its Long keys.
                    illustrationStore.saveMaterialMap(materialPublicId, segmentIllustrations.value)
                }
                // Stop all playback and clear preview state after saving.
                isWholePlaying.value = false
                isPreviewPlaying.value = false
                previewSegment.value = null
                sliderSeekedSec.value = null
                exoPlayer.pause()
                coroutineScope.launch { snackbarHostState.showSnackbar(message = "保存成功") }
            }
        )
    }
}
