/*
 * Sends the current player position to the view model on every play or pause change. While
 * listenedMarkRequested is still false and the id is not blank, it also marks the lesson as
 * listened in the stats store.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.data.StudyStatsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 学习统计：播放/暂停时上报当前进度；首次播放时标记本课「已听」。
 */
internal class StatsPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val materialPublicIdForStats: String,
    private val scope: CoroutineScope,
    private val viewModel: FollowReadViewModel,
    private val listenedMarkRequested: MutableState<Boolean>,
    private val studyStatsStore: StudyStatsStore,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The position is read before branching, so the play and pause reports both get the
        // position at the moment of the change.
        val ms = exoPlayer.currentPosition
        if (isPlaying) {
            if (!listenedMarkRequested.value && materialPublicIdForStats.isNotBlank()) {
                // The flag is set at once, before the coroutine starts, so a quick pause and
                // replay does not launch a second mark; a blank id never marks.
                listenedMarkRequested.value = true
                scope.launch { studyStatsStore.markLessonListened(materialPublicIdForStats) }
            }
            viewModel.onPlayerPlayForStats(ms)
        } else {
            viewModel.onPlayerPauseForStats(ms)
        }
    }
}
