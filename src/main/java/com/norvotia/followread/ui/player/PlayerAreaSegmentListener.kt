/*
 * Decides what happens when the player reaches the ended state. It may fire a play-once callback
 * in adjustment mode, count article-mode repeats with a delayed replay, or hand control back to
 * the view model. The repeat counter, pending interval job and pending-stop flag are MutableState
 * objects shared with other code, so their values persist across events. Nothing fires during
 * remote-only casting or for states other than ended.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 分段播放：播放结束时按 loopMode 决定循环或结束当前段。
 * article 模式下按 repeatCount 记录已播次数，达到次数后再 onSegmentPlaybackEnded。
 */
class PlayerAreaSegmentListener(
    private val castRemoteOnly: Boolean,
    private val playOnceInAdj: Boolean,
    private val loopMode: String,
    private val onAdjustmentPlayOnceFinished: (() -> Unit)?,
    private val uiState: FollowReadUiState,
    private val playSegmentOnce: Int?,
    private val segmentsForArticle: List<Segment>,
    private val viewModel: FollowReadViewModel?,
    private val repeatCount: String,
    private val exoPlayer: ExoPlayer,
    private val segmentPlayCount: MutableState<Int>,
    private val loopIntervalMs: Long,
    private val scope: CoroutineScope,
    private val pendingLoopIntervalJob: MutableState<Job?>,
    private val segmentStopPendingAction: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (castRemoteOnly) return
        if (playbackState != Player.STATE_ENDED) return
        // This check runs before the adjustment-mode early return below. That ordering lets
        // sentence and favorite modes still report a finished single play while adjusting.
        if (playOnceInAdj && (loopMode == "sentence" || loopMode == "favorite")) {
            // Falls back to the view model when no explicit callback is supplied; if both are
            // null, nothing happens.
            val cb = onAdjustmentPlayOnceFinished ?: { viewModel?.onAdjustmentModePlayOnceFinished() }
            cb()
            return
        }
        if (uiState.isAdjustmentMode) return
        when (loopMode) {
            "article" -> {
                // A single play of one segment in article mode ends after one pass and reports
                // that segment's end time. An out-of-range index falls through to normal repeat
                // handling.
                playSegmentOnce?.let { idx ->
                    segmentsForArticle.getOrNull(idx)?.let { seg ->
                        viewModel!!.onSegmentOnceInArticleFinished(seg.endSec)
                        return
                    }
                }
                // "loop" means endless; other text is parsed and floored at 1, and unparsable text
                // counts as 1. For example, "0" gives 1, "3" gives 3 and "abc" gives 1.
                val max = if (repeatCount == "loop") Int.MAX_VALUE else repeatCount.toIntOrNull()?.coerceAtLeast(1) ?: 1
                // The replay-or-finish step is deferred by loopIntervalMs through
                // scheduleAfterInterval, which receives the shared job and stop flag.
                scheduleAfterInterval(
                    loopIntervalMs, scope, pendingLoopIntervalJob, exoPlayer,
                    viewModel, segmentStopPendingAction, true
                ) {
                    if (max == Int.MAX_VALUE) {
                        // Article mode replays the whole item from position 0 rather than from a
                        // segment start.
                        exoPlayer.seekTo(0)
                        exoPlayer.setPlayWhenReady(true)
                    } else {
                        // Same counting as the segment action: with max 2, the first end replays
                        // and the second resets and finishes.
                        if (segmentPlayCount.value < max - 1) {
                            segmentPlayCount.value++
                            exoPlayer.seekTo(0)
                            exoPlayer.setPlayWhenReady(true)
                        } else {
                            segmentPlayCount.value = 0
                            viewModel!!.onSegmentPlaybackEnded()
                        }
                    }
                }
            }
            "favorite", "sentence" -> { /* 收藏句子/句子：此处不处理 */ }
            else -> viewModel!!.onSegmentPlaybackEnded()
        }
    }
}
