/*
 * Plays the current take on the TV. It mutes the main audio and has the cast session play the
 * video from the take's start position with the recording dubbed over it. It then waits about the
 * take's length and moves the next-start position and remote anchor to the end of that stretch.
 * Each call cancels the job in dubbingPlayJobState and stores its own.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState
import com.norvotia.followread.data.PlaybackSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class DubbingPlayAction(
    private val scope: CoroutineScope,
    private val dubbingRecordingFilePathState: MutableState<String?>,
    private val dubbingRecordingDurationMsState: MutableState<Long>,
    private val dubbingPlayJobState: MutableState<Job?>,
    private val totalMsInit: Long,
    private val dubbingRecordingStartPositionMsState: MutableState<Long?>,
    private val tvRemoteSettingsState: MutableState<PlaybackSettings>,
    private val tvCastSession: TvCastSession,
    private val castStatusState: MutableState<String>,
    private val lastTvIsPlayingState: MutableState<Boolean?>,
    private val dubbingNextStartPositionMsState: MutableState<Long?>,
    private val tvRemotePositionAnchorMsState: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // 在 TV 上播放录音片段，播放结束后把锚点推进到片段末尾
        val filePath = dubbingRecordingFilePathState.value ?: return
        val dur = dubbingRecordingDurationMsState.value
        // An empty take returns here, before any existing play job is cancelled.
        if (dur <= 0L) return

        dubbingPlayJobState.value?.cancel()
        dubbingPlayJobState.value = scope.launch {
            val start = dubbingRecordingStartPositionMsState.value?.coerceAtLeast(0L) ?: 0L
            // Unparsable speed text falls back to 1.0, and parsed values are clamped to 0.5–2.0,
            // so 3.5 plays as 2.0.
            val speed = tvRemoteSettingsState.value.speed.toFloatOrNull()?.coerceIn(0.5f, 2.0f) ?: 1.0f
            // End is start + duration + 500 ms of tail, capped at the video length only when that
            // length is past start: start 10000, duration 4000, total 12000 gives 12000 instead of
            // 14500.
            val endWithGapMs = (dubbingRecordingDurationMsState.value + start + 500L).let { end ->
                if (totalMsInit <= start) end else end.coerceAtMost(totalMsInit)
            }
            val ok = tvCastSession.run {
                runCatching {
                    setMainAudioMuted(true)
                    playSegmentWithDub(startMs = start, endMs = endWithGapMs, audioUrl = filePath, autoPauseAtEnd = true)
                }
                    .isSuccess
            }
            if (!ok) {
                // A job cancelled by a newer play request ends here without a failure message.
                ensureActive()
                castStatusState.value = "TV 播放录音失败"
                lastTvIsPlayingState.value = false
                return@launch
            }
            lastTvIsPlayingState.value = true
            // Waits the take's length divided by speed, at least 300 ms, plus 400 ms: 4000 ms at
            // speed 2.0 waits 2400 ms.
            val waitMs = (dubbingRecordingDurationMsState.value / speed).toLong().coerceAtLeast(300L) + 400L
            delay(waitMs)
            // These updates are skipped if the job is cancelled during the delay, so the anchors
            // keep their old values.
            dubbingNextStartPositionMsState.value = endWithGapMs
            tvRemotePositionAnchorMsState.value = endWithGapMs
            lastTvIsPlayingState.value = false
        }
    }
}
