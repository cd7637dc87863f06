/*
 * Renders the row of five follow-along controls: previous segment, replay the original, record or
 * stop, play back the user's take, and next segment. The caller owns every MutableState passed in,
 * so this row and any other code holding the same holders share one recording session. The
 * original audio plays on `player`, and the user's takes play on the separate `userExoPlayer`.
 * Starting a recording mutes and restarts the original player, then opens a MediaRecorder writing
 * to the cache directory. Stopping releases the recorder and passes the file path and whole-second
 * duration to `saveUserRecording`.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.theme.AppVisualTokens
import java.io.File

// The portrait playback controls row (previous, play original, record, play recording, next).
@Composable
private fun ControlsBlockPortrait(
    model: FollowAlongViewModel,
    context: Context,
    materialPublicId: String,
    currentSegment: Segment?,
    currentIdx: Int,
    player: ExoPlayer,
    userExoPlayer: ExoPlayer,
    isReady: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    isRecordingBlocked: MutableState<Boolean>,
    recordingFilePath: MutableState<String?>,
    recordingStartTimeMs: MutableState<Long?>,
    recorderState: MutableState<MediaRecorder?>,
    activeSegmentStartMs: MutableState<Long?>,
    shouldAutoPlay: MutableState<Boolean>,
    userRecordingPath: String?,
) {
    // Content descriptions are read by accessibility services.
    val prevDesc = "上一句"
    val nextDesc = "下一句"
    val playDesc = "播放原音"
    val recDesc = "录音"
    // This holds the segment index captured when a recording starts (see the assignment in the
    // start branch). A take is saved under that index even if the user changes segment before
    // stopping.
    val recordingIdx = remember { mutableStateOf(currentIdx) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // `shouldAutoPlay` is set before the model changes segment, so it is already true when the
        // new segment is observed.
        IconButton(
            onClick = {
                shouldAutoPlay.value = true
                model.previousSegment()
            },
            modifier = Modifier.size(48.dp)
        ) {
            Icon(
                Icons.Filled.SkipPrevious,
                contentDescription = prevDesc,
                tint = AppVisualTokens.videoOverlaySecondaryCircle.copy(alpha = 0.35f),
                modifier = Modifier.size(28.dp)
            )
        }
        // This snapshot is re-read on each recomposition, because reading `isRecording` here
        // subscribes the row to it.
        val recordingIsActive = isRecording.value
        // Taps are ignored while recording. Otherwise playback restarts at the active segment's
        // start, or at 0 when no start is known.
        FilledIconButton(
            onClick = {
                if (recordingIsActive) return@FilledIconButton
                player.seekTo(activeSegmentStartMs.value ?: 0L)
                player.play()
            },
            modifier = Modifier.size(52.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (recordingIsActive)
                    AppVisualTokens.videoOverlaySecondaryCircle.copy(alpha = 0.65f)
                else
                    AppVisualTokens.videoOverlaySecondaryCircle,
                contentColor = if (!recordingIsActive) Color.White else Color.White.copy(alpha = 0.5f)
            )
        ) { Icon(Icons.Filled.PlayArrow, contentDescription = playDesc, modifier = Modifier.size(26.dp)) }
        // This gates only starting a recording. The stop branch never checks it, so a running
        // recording can always be stopped.
        val recEnabled = isReady.value && !isBusy.value && !isRecordingBlocked.value
        FilledIconButton(
            onClick = {
                if (isRecording.value) {
                    try {
                        val t2 = System.currentTimeMillis()
                        val r = recorderState.value
                        // The `finally` releases and clears the recorder even when `stop()`
                        // throws. MediaRecorder throws a RuntimeException if no valid data was
                        // captured, and the outer catch then skips saving.
                        try {
                            r?.stop()
                        } finally {
                            r?.release()
                            recorderState.value = null
                        }
                        // Duration is truncated to whole seconds. For example, a start of 10_000
                        // and a stop of 12_750 gives 2750 / 1000 = 2. A negative difference
                        // becomes 0, and a missing start time also gives 0.
                        val dur = recordingStartTimeMs.value?.let { ((t2 - it).coerceAtLeast(0L) / 1000).toInt() } ?: 0
                        recordingFilePath.value?.let { p -> model.saveUserRecording(recordingIdx.value, p, dur) }
                    } catch (e: Exception) { /* ignore */ }
                    // These run whether or not saving succeeded. They pause the preview and undo
                    // the zero volume set when recording began.
                    isRecording.value = false
                    player.playWhenReady = false
                    player.volume = 1f
                } else {
                    // A disabled record button still receives taps, so starting is refused here.
                    if (!recEnabled) return@FilledIconButton
                    val dir = File(context.cacheDir, "follow_along"); dir.mkdirs()
                    // The file name combines the material id, the segment id (0 when there is no
                    // segment) and a timestamp, so each take gets a new file.
                    val out = File(dir, "rec_${materialPublicId}_${currentSegment?.id ?: 0L}_${System.currentTimeMillis()}.m4a")
                    recordingFilePath.value = out.absolutePath; recordingStartTimeMs.value = System.currentTimeMillis()
                    // Pins the take to the segment shown when recording starts.
                    recordingIdx.value = currentIdx
                    // `created` keeps the recorder so the catch can release it if any later setup
                    // step throws.
                    var created: MediaRecorder? = null
                    try {
                        // Restart the muted preview from the beginning while recording.
                        player.volume = 0f; if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L); else player.seekTo(0L); player.playWhenReady = true
                        // MediaRecorder needs the audio source and output format set before the
                        // encoder and its parameters, and `prepare` before `start`. The output is
                        // mono AAC at 44.1 kHz and 128 kbps in an MPEG-4 container.
                        // `recorderState` and `isRecording` are set only after `start` succeeds.
                        val r = MediaRecorder(context); created = r; r.setAudioSource(MediaRecorder.AudioSource.MIC); r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); r.setAudioSamplingRate(44100); r.setAudioEncodingBitRate(128000); r.setAudioChannels(1); r.setOutputFile(out.absolutePath); r.prepare(); r.start(); recorderState.value = r; isRecording.value = true
                    } catch (e: Exception) {
                        // Rolls back a failed start: frees the recorder, clears the path so
                        // nothing is saved, and stops the muted preview at full volume.
                        created?.release(); recordingFilePath.value = null; player.playWhenReady = false; player.volume = 1f
                    }
                }
            },
            modifier = Modifier.size(52.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = when {
                    // Recording takes priority, so the stop button shows the error color even when
                    // `recEnabled` is false.
                    isRecording.value -> MaterialTheme.colorScheme.error
                    recEnabled -> AppVisualTokens.videoOverlaySecondaryCircle
                    else -> AppVisualTokens.videoOverlaySecondaryCircle.copy(alpha = 0.65f)
                },
                contentColor = if (recEnabled || isRecording.value) Color.White else Color.White.copy(alpha = 0.5f)
            )
        ) { Icon(if (isRecording.value) Icons.Default.Stop else Icons.Default.Mic, contentDescription = if (isRecording.value) "停止录音" else recDesc, modifier = Modifier.size(26.dp)) }
        // Playback of a take needs a saved path and is blocked while recording.
        val playRecEnabled = userRecordingPath != null && !isRecording.value
        FilledIconButton(
            onClick = {
                if (!playRecEnabled) return@FilledIconButton
                val p = userRecordingPath ?: return@FilledIconButton
                userExoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(p)))); userExoPlayer.prepare(); userExoPlayer.play()
            },
            modifier = Modifier.size(52.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (playRecEnabled)
                    AppVisualTokens.videoOverlaySecondaryCircle
                else
                    AppVisualTokens.videoOverlaySecondaryCircle.copy(alpha = 0.65f),
                contentColor = if (playRecEnabled) Color.White else Color.White.copy(alpha = 0.5f)
            )
        ) { Icon(Icons.Default.PlayCircleOutline, contentDescription = "播放录音", modifier = Modifier.size(26.dp)) }
        // Mirrors the previous button, with the flag again set before the model advances.
        IconButton(
            onClick = {
                shouldAutoPlay.value = true
                model.nextSegment()
            },
            modifier = Modifier.size(48.dp)
        ) {
            Icon(
                Icons.Filled.SkipNext,
                contentDescription = nextDesc,
                tint = AppVisualTokens.videoOverlaySecondaryCircle.copy(alpha = 0.35f),
                modifier = Modifier.size(28.dp)
            )
        }
    }
}
