/*
 * Toggles microphone recording for the current cast segment, and the recording flag decides which
 * branch each call takes. A start call creates a MediaRecorder that writes mono AAC audio in an
 * MPEG-4 file under the app cache. A stop call ends and releases that recorder. If the stop
 * succeeded, it stores the file path and the elapsed milliseconds in both maps under the segment
 * index and passes them to the view model. The recorder, start time and file path live in the
 * shared MutableState holders so that they survive from one call to the next, and every branch
 * clears them when it ends.
 */
package com.norvotia.followread.ui.cast

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.player.FollowAlongViewModel
import java.io.File

/** Starts or stops the follow-along recording for the current segment of [TvCastScreen]. */
internal class FollowAlongRecordingToggle(
    private val boxScope: BoxScope,
    private val followAlongRecordings: SnapshotStateMap<Int, String>,
    private val followAlongRecordingDurationsMs: SnapshotStateMap<Int, Long>,
    private val followAlongViewModel: FollowAlongViewModel,
    private val segments: List<Segment>,
    private val context: Context,
    private val materialPublicId: String,
    private val isFollowAlongRecording: MutableState<Boolean>,
    private val followAlongRecorder: MutableState<MediaRecorder?>,
    private val followAlongRecordingStartTimeMs: MutableState<Long?>,
    private val followAlongRecordingFilePath: MutableState<String?>,
    private val castSegmentIndex: MutableState<Int>,
    private val castStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The flag, not the recorder reference, selects the branch, so a recorder left non-null
        // while the flag is false would be replaced without being stopped.
        if (isFollowAlongRecording.value) {
            val endedAt = System.currentTimeMillis()
            // If stop() throws, stopped becomes false and nothing is saved, while a null recorder
            // counts as a successful stop.
            val stopped = runCatching {
                followAlongRecorder.value?.stop()
            }.isSuccess
            // Release runs even after a failed stop, and its own runCatching keeps a release error
            // from skipping the state reset below.
            runCatching {
                followAlongRecorder.value?.release()
            }
            followAlongRecorder.value = null
            isFollowAlongRecording.value = false
            // A missing start time falls back to the end time, which gives a duration of 0.
            val startedAt = followAlongRecordingStartTimeMs.value ?: endedAt
            val durationMs = (endedAt - startedAt).coerceAtLeast(0L)
            // Integer division truncates, so 2999 ms becomes 2 seconds.
            val roundedDurationSec = (durationMs / 1000L).toInt()
            val path = followAlongRecordingFilePath.value
            // A failed stop or a blank or missing path saves nothing. Otherwise the take is stored
            // under the current segment index, replacing any earlier one.
            if (stopped && !path.isNullOrBlank()) {
                // The segment index is read when recording stops, not when it starts.
                followAlongRecordings[castSegmentIndex.value] = path
                followAlongRecordingDurationsMs[castSegmentIndex.value] = durationMs
                followAlongViewModel.saveUserRecording(castSegmentIndex.value, path, roundedDurationSec)
            }
            // These are cleared whether or not the take was saved, so the next start begins from
            // empty state.
            followAlongRecordingFilePath.value = null
            followAlongRecordingStartTimeMs.value = null
        } else {
            // Uses the segment's id when the index is in range and otherwise the index itself, so
            // index 7 past the end of the list gives 7.
            val id = segments.getOrNull(castSegmentIndex.value)?.id?.toLong() ?: castSegmentIndex.value.toLong()
            val outDir = File(context.cacheDir, "follow_along_cast").apply { mkdirs() }
            // The millisecond timestamp gives repeated takes of the same segment distinct file
            // names.
            val outFile = File(outDir, "rec_${materialPublicId}_${id}_${System.currentTimeMillis()}.m4a")
            // Path and start time are set before the recorder exists, and onFailure clears them
            // again.
            followAlongRecordingFilePath.value = outFile.absolutePath
            followAlongRecordingStartTimeMs.value = System.currentTimeMillis()
            // Kept outside the apply block so that a failure during configuration can still
            // release the recorder.
            var createdRecorder: MediaRecorder? = null
            runCatching {
                val recorder = MediaRecorder(context).also { createdRecorder = it }.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioSamplingRate(44100)
                    setAudioEncodingBitRate(128_000)
                    setAudioChannels(1)
                    setOutputFile(outFile.absolutePath)
                    // MediaRecorder needs its source, format, encoder and output settings in place
                    // before prepare(), and prepare() before start().
                    prepare()
                    start()
                }
                // The recorder and the flag are published only after start() succeeds.
                followAlongRecorder.value = recorder
                isFollowAlongRecording.value = true
            }.onFailure { e ->
                runCatching { createdRecorder?.release() }
                followAlongRecordingFilePath.value = null
                followAlongRecordingStartTimeMs.value = null
                isFollowAlongRecording.value = false
                // The status shown to the user includes the exception message.
                castStatus.value = "录音启动失败：${e.message}"
            }
        }
    }
}
