/*
 * Stops all preview playback: the whole-track and segment preview flags are cleared, the preview
 * segment is dropped, and the player pauses.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment

/** 停止试听：清整段/片段播放状态 + 暂停 player；uiState 仍在播放时通知 ViewModel 播放结束。 */
internal class StopPreviewPlaybackAction(
    private val exoPlayer: ExoPlayer,
    private val viewModel: SegmentAdjustmentViewModel,
    private val isWholePlaying: MutableState<Boolean>,
    private val isPreviewPlaying: MutableState<Boolean>,
    private val previewSegment: MutableState<Segment?>,
    private val uiState: State<FollowReadUiState>,
) : () -> Unit {
    override fun invoke() {
        isWholePlaying.value = false
        isPreviewPlaying.value = false
        previewSegment.value = null
        exoPlayer.pause()
        // The view model is told the play-once run finished only when uiState still reports
        // isPlaying; otherwise the call is skipped.
        if (uiState.value.isPlaying) viewModel.onAdjustmentModePlayOnceFinished()
    }
}
