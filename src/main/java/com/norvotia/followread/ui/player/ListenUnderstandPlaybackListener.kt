/*
 * Player listener that marks a lesson listened in the study stats store once playback ends.
 */
package com.norvotia.followread.ui.player

import androidx.media3.common.Player
import com.norvotia.followread.data.StudyStatsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ListenUnderstandPlaybackListener(
    private val materialPublicIdForStats: String,
    private val scope: CoroutineScope,
    private val studyStatsStore: StudyStatsStore,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Blank ids are skipped; the store write is launched in the given scope, not awaited here.
        if (playbackState == Player.STATE_ENDED && materialPublicIdForStats.isNotBlank()) {
            scope.launch { studyStatsStore.markLessonListened(materialPublicIdForStats) }
        }
    }
}
