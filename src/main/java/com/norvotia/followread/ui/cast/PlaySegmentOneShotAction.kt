/*
 * Zero-argument callback that replays the current cast segment. On each call it reads
 * castSegmentIndex and passes that index to playSegmentOneShot. It also passes the captured
 * segment list, total duration and coroutine scope, and the shared TV and follow-along state
 * holders.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PlaySegmentOneShotAction(
    private val castSegmentIndex: MutableState<Int>,
    private val segments: List<Segment>,
    private val totalMsInit: Long,
    private val scope: CoroutineScope,
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
    private val tvRemotePositionAnchorMs: MutableState<Long>,
    private val tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    private val followAlongOneShotJob: MutableState<Job?>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val tvCastSession: TvCastSession,
    private val castStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The index is read at call time, not construction, so the callback follows later index
        // changes without being rebuilt.
        playSegmentOneShot(
            segments,
            totalMsInit,
            scope,
            tvRemoteSettings,
            castSegmentIndex,
            tvRemotePositionAnchorMs,
            tvRemotePositionAnchorAtElapsed,
            followAlongOneShotJob,
            lastTvIsPlaying,
            tvCastSession,
            castStatus,
            getCastSegmentIndex(castSegmentIndex),
        )
    }
}
