/*
 * Plays every recorded dubbing segment on the TV as one playlist with the main audio muted, then
 * waits out the estimated wall-clock playback time. After that wait it moves the next-start and
 * remote-anchor positions to the end of the dubbed range and marks the TV as not playing. Each
 * call cancels the job already held in dubbingPlayJob before storing its own, so only the newest
 * playback coroutine is tracked.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** 完整配音播放启动器：在 TV 上播放所有配音段，播放结束后更新起始位置。 */
internal class DubbingPlayStarter(
    private val dubbingRecordingPaths: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val dubbingPlayJob: MutableState<Job?>,
    private val dubbingRecordingDurationsMs: SnapshotStateList<Long>,
    private val totalMsInit: Long,
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
    private val tvCastSession: TvCastSession,
    private val castStatus: MutableState<String>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val dubbingNextStartPositionMs: MutableState<Long?>,
    private val tvRemotePositionAnchorMs: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // The paths are copied before launching, so later edits to the shared list do not change
        // this playback.
        val paths = dubbingRecordingPaths.toList()
        if (paths.isEmpty()) return
        dubbingPlayJob.value?.cancel()
        dubbingPlayJob.value = scope.launch {
            // A speed that does not parse falls back to 1; otherwise it is clamped to 0.5–2.
            val speed = tvRemoteSettings.value.speed.toFloatOrNull()?.coerceIn(0.5f, 2f) ?: 1f
            val totalDubMs = dubbingRecordingDurationsMs.sum().coerceAtLeast(300L)
            // End of the dubbed range, capped by the known media length when available
            var endMs = 500L + totalDubMs
            // For example, segments of 4000 and 2000 ms give 6500, and a known media length of
            // 6000 caps it at 6000; zero or less means no cap.
            if (totalMsInit > 0) endMs = endMs.coerceAtMost(totalMsInit)
            val result = runCatching {
                tvCastSession.setMainAudioMuted(true)
                tvCastSession.playDubPlaylist(0L, endMs, paths, true)
            }
            if (result.isFailure) {
                // If this job was cancelled meanwhile, this throws instead of writing the failure
                // status.
                ensureActive()
                castStatus.value = "TV 播放完整配音失败"
                lastTvIsPlaying.value = false
                return@launch
            }
            lastTvIsPlaying.value = true
            // For example, 6000 ms of dubbing at speed 1.5 gives 4000 + 400 = 4400 ms.
            val durationByClockMs = ((totalDubMs.toFloat() / speed).toLong().coerceAtLeast(300L) + 400L)
            delay(durationByClockMs)
            // These updates run only if the delay finishes without the job being cancelled.
            dubbingNextStartPositionMs.value = endMs
            tvRemotePositionAnchorMs.value = endMs
            lastTvIsPlaying.value = false
        }
    }
}
