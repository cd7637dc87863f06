/*
 * Plays the current segment on the TV together with its saved follow-along recording, and holds
 * lastTvIsPlaying true for an estimated playback time. It returns early when the segment has no
 * recording or the index has no segment. Each call cancels the previous one-shot job, so only the
 * latest job drives the playing flag. The wait is the longer of the segment length and the
 * recording length, scaled by the clamped speed.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Plays the current segment on the TV together with its follow-along recording for [TvCastScreen]. */
internal class PlayFollowAlongRecordingAction(
    private val followAlongRecordings: SnapshotStateMap<Int, String>,
    private val followAlongRecordingDurationsMs: SnapshotStateMap<Int, Long>,
    private val segments: List<Segment>,
    private val scope: CoroutineScope,
    private val castSegmentIndex: MutableState<Int>,
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
    private val followAlongOneShotJob: MutableState<Job?>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val totalMsInit: Long,
    private val tvCastSession: TvCastSession,
    private val castStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val recordingPath = followAlongRecordings[castSegmentIndex.value] ?: return
        val recordingDurationMs = followAlongRecordingDurationsMs[castSegmentIndex.value] ?: 0L
        val seg = segments.getOrNull(castSegmentIndex.value) ?: return
        // A speed that does not parse gives 1, and a parsed one is clamped to between 0.5 and 2.
        val speedValue = tvRemoteSettings.value.speed.toFloatOrNull()?.coerceIn(0.5f, 2f) ?: 1f
        // Segment 1.0–3.5 s gives 2500 ms, and with a 3000 ms recording the result is 3000. The
        // segment length never falls below 100 ms.
        val sourceDurationMs = maxOf(((seg.endSec - seg.startSec).coerceAtLeast(0.1) * 1000).toLong(), recordingDurationMs)
        // At speed 1.5, 3000 ms becomes 2000 + 280 = 2280. The smallest possible wait is 350 + 280
        // = 630 ms.
        val waitMs = ((sourceDurationMs / speedValue).toLong().coerceAtLeast(350L)) + 280L
        // Cancels any earlier job so that its pending delay cannot set the flag false while this
        // playback runs.
        followAlongOneShotJob.value?.cancel()
        lastTvIsPlaying.value = true
        followAlongOneShotJob.value = scope.launch {
            val fromMs = (seg.startSec * 1000).toLong().coerceAtLeast(0L)
            // With startSec 1.0, endSec 3.5 and 3000 ms, this picks max(3500, 4000) = 4000 and
            // then applies a floor of 1300. The cap at totalMsInit comes last, so it can pull the
            // end below that floor.
            val naturalEndMs = maxOf((seg.endSec * 1000).toLong(), sourceDurationMs + fromMs)
                .coerceAtLeast(fromMs + 300L)
                .coerceAtMost(totalMsInit)
            try {
                tvCastSession.playSegmentWithDub(fromMs, naturalEndMs, recordingPath, true)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                castStatus.value = "TV 播放录音失败"
                lastTvIsPlaying.value = false
                return@launch
            }
            delay(waitMs)
            lastTvIsPlaying.value = false
        }
    }
}
