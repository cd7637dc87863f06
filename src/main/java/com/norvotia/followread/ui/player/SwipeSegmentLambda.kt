/*
 * Runs when a drag ends and turns the total drag distance from the shared float holder into a move
 * to the next or previous segment. A total above thresholdPx goes forward and one below
 * -thresholdPx goes back. Anything in between does nothing. In "article" loop mode it steps
 * through effectiveSegments with wraparound, seeks the player itself and gives the view model the
 * matching index in segments. In every other mode it passes effectiveSegments to the view model's
 * nextSegment or previousSegment.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings

import kotlin.jvm.internal.Ref

/** SwipeSegmentLambda: onDragEnd 切段 */
internal class SwipeSegmentLambda(private val settings: PlaybackSettings, private val totalDrag: Ref.FloatRef, private val thresholdPx: Float, private val nextEnabled: Boolean, private val segments: List<Segment>, private val effectiveSegments: List<Segment>, private val exoPlayer: ExoPlayer, private val totalDurationSec: Double, private val viewModel: FollowReadViewModel, private val prevEnabled: Boolean, private val uiState: State<FollowReadUiState>) : () -> Unit {
    override fun invoke() {
                // 全文模式滑动：在完整挖空段列表中跳转
                if (settings.loopMode == "article") {
                    if (totalDrag.element > thresholdPx && nextEnabled) {
                        val mainSeg = segments.getOrNull(uiState.value.currentSegmentIndex)
                        // If mainSeg is null or not in effectiveSegments, this is -1, and the next
                        // step then lands on entry 0.
                        val currentFullIdx = effectiveSegments.indexOfFirst { it.id == mainSeg?.id }
                        // Wraps around: with 5 entries, index 4 moves to 0.
                        val nextFullIdx = if (currentFullIdx < effectiveSegments.size - 1) currentFullIdx + 1 else 0
                        val nextEffSeg = effectiveSegments[nextFullIdx]
                        // 找到下一段在挖空列表中的索引，更新 seekbar 和指示器
                        val nextIdx = segments.indexOfFirst { it.id == nextEffSeg.id }
                        // The target must also exist in segments, because the view model index
                        // points into that list; if it does not, the swipe does nothing.
                        if (nextIdx >= 0) {
                            // Turns seconds into milliseconds and clamps them to the track length,
                            // so 12.5 s seeks to 12500 ms.
                            exoPlayer.seekTo((nextEffSeg.startSec * 1000).toLong().coerceIn(0, (totalDurationSec * 1000).toLong()))
                            viewModel.setCurrentSegmentIndex(nextIdx, !uiState.value.isAdjustmentMode)
                        }
                    } else if (totalDrag.element < -thresholdPx && prevEnabled) {
                        val mainSeg = segments.getOrNull(uiState.value.currentSegmentIndex)
                        val currentFullIdx = effectiveSegments.indexOfFirst { it.id == mainSeg?.id }
                        // Index 0, or -1 when the current segment was not found, wraps to the last
                        // entry.
                        val prevFullIdx = if (currentFullIdx > 0) currentFullIdx - 1 else effectiveSegments.size - 1
                        val prevEffSeg = effectiveSegments[prevFullIdx]
                        val prevIdx = segments.indexOfFirst { it.id == prevEffSeg.id }
                        if (prevIdx >= 0) {
                            exoPlayer.seekTo((prevEffSeg.startSec * 1000).toLong().coerceIn(0, (totalDurationSec * 1000).toLong()))
                            viewModel.setCurrentSegmentIndex(prevIdx, !uiState.value.isAdjustmentMode)
                        }
                    }
                } else {
                    // 正常模式
                    if (totalDrag.element > thresholdPx) {
                        viewModel.nextSegment(effectiveSegments)
                    } else if (totalDrag.element < -thresholdPx) {
                        viewModel.previousSegment(effectiveSegments)
                    }
                }
    }
}
