/*
 * Click handler for the play/pause control. In TV remote mode it pauses or resumes the cast
 * session in a coroutine and records the outcome in shared state. Otherwise it drives the local
 * ExoPlayer and the view model, and the path depends on adjustment mode and the loop mode. On
 * every call it also bumps a shared interaction counter.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.ui.cast.TvCastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 播放/暂停：TV 投屏遥控时切换电视端播放状态，否则控制本地播放器。
 */
internal class ListenUnderstandPlaybackToggle(
    private val tvRemoteActive: Boolean,
    private val scope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val viewModel: FollowReadViewModel,
    private val settings: PlaybackSettings,
    private val effectiveSegments: List<Segment>,
    private val segments: List<Segment>,
    private val tvCastSession: TvCastSession,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val tvRemoteReachable: MutableState<Boolean>,
    private val castStatus: MutableState<String>,
    private val uiState: State<FollowReadUiState>,
    private val controlsInteractionKey: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        if (tvRemoteActive) {
            // The TV calls run in the given scope, so this method returns before the remote state
            // changes.
            scope.launch {
                runCatching {
                    // The choice uses the last recorded TV state and does not query the TV. A null
                    // or false value leads to resume.
                    if (lastTvIsPlaying.value == true) {
                        tvCastSession.pause()
                        false
                    } else {
                        tvCastSession.resume()
                        true
                    }
                }.onSuccess {
                    // The new value is the state the TV was just asked to enter: false after
                    // pause, true after resume.
                    lastTvIsPlaying.value = it
                    tvRemoteReachable.value = true
                }.onFailure {
                    // Any exception from pause or resume marks the remote as unreachable and puts
                    // its message in the cast status text.
                    tvRemoteReachable.value = false
                    castStatus.value = "TV 控制失败：${it.message}"
                }
            }
        } else {
            // Either signal reporting playback is enough to pause, so a mismatch between the
            // player and the UI state still ends in a pause.
            if (exoPlayer.isPlaying || uiState.value.isPlaying) {
                exoPlayer.pause()
                viewModel.pauseOnAppBackground(exoPlayer.currentPosition)
            } else {
                // In adjustment mode the view model plays the current segment once, and the
                // explicit player start below is skipped.
                if (uiState.value.isAdjustmentMode) {
                    viewModel.playCurrentSegmentOnceInAdjustmentMode()
                } else {
                    val loop = settings.loopMode
                    // Sentence and favorite loop modes restrict playback to effectiveSegments. If
                    // that list is empty, the normal play path runs.
                    if ((loop == "sentence" || loop == "favorite") && effectiveSegments.isNotEmpty()) {
                        val totalSegments = segments.size
                        val curIdx = uiState.value.currentSegmentIndex
                        // The current index must be in range, and the segment at that index must
                        // have an id that appears in effectiveSegments.
                        val keepInEffective =
                            curIdx in 0 until totalSegments &&
                                effectiveSegments.any {
                                    it.id == segments.getOrNull(uiState.value.currentSegmentIndex)?.id
                                }
                        if (!keepInEffective) {
                            // Example: with segment ids [a, b, c], effective ids [b, c] and index
                            // 0, playback jumps to index 1. If the first effective id is missing
                            // from segments, index 0 is used.
                            viewModel.setCurrentSegmentIndex(
                                segments.indexOfFirst { it.id == effectiveSegments.first().id }
                                    .let { firstIdx -> if (firstIdx >= 0) firstIdx else 0 },
                                autoPlay = true,
                            )
                        } else if (!uiState.value.isPlaying) {
                            viewModel.togglePlayPause(effectiveSegments)
                        } else {
                            val lagIdx = uiState.value.currentSegmentIndex
                            if (lagIdx in 0 until totalSegments) {
                                viewModel.setCurrentSegmentIndex(
                                    uiState.value.currentSegmentIndex,
                                    autoPlay = true,
                                )
                            }
                        }
                    } else if (!uiState.value.isPlaying) {
                        viewModel.togglePlayPause(effectiveSegments)
                    } else {
                        val totalSegments = segments.size
                        val curIdx = uiState.value.currentSegmentIndex
                        if (curIdx in 0 until totalSegments) {
                            viewModel.setCurrentSegmentIndex(
                                uiState.value.currentSegmentIndex,
                                autoPlay = true,
                            )
                        }
                    }
                    // The player is started after the view model update on every non-adjustment
                    // play path.
                    exoPlayer.playWhenReady = true
                    exoPlayer.play()
                }
            }
        }
        // This runs after both the TV branch and the local branch. For TV, it runs before the
        // coroutine finishes.
        controlsInteractionKey.value++
    }
}
