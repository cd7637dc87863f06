/*
 * Lays out one centred row for a hold-to-talk control. While recordingActive is true it shows
 * three bars whose heights pulse from one shared looping phase. Otherwise it shows a microphone
 * icon. In both cases a single-line status label follows. The label is picked from three state
 * flags that the caller owns and this code only reads.
 */
package com.norvotia.followread.ui.player

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardVoice
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/** 行内录音波形与就绪提示。 */
@Composable
internal fun RowScope.SentencePracticeRecordRowContent(
    recordingActive: Boolean,
    isTranscribing: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    hasRecorded: MutableState<Boolean>,
) {
    val infinite = rememberInfiniteTransition(label = "sentence_record_wave")
    // Rises linearly from 0 to 1 every 700 ms, then snaps back to 0, so the bars grow steadily and
    // drop at once rather than easing back.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 700, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sentence_wave_phase",
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (recordingActive) {
            repeat(3) { i ->
                val h = 10.dp + (i + 1) * 2.dp
                // Each bar shifts the phase by 0.2 and wraps it, so scale spans 0.55 up to just
                // under 1.45. At phase 0 the bars get 0.55, 0.73 and 0.91, so the third is 16 dp ×
                // 0.91 ≈ 14.6 dp tall.
                val scale = 0.55f + ((phase + i * 0.2f) % 1f) * 0.9f
                val waveColor = if (recordingActive) {
                    MaterialTheme.colorScheme.onError.copy(alpha = 0.95f)
                } else {
                    MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f)
                }
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(h * scale)
                        .padding(end = 2.dp)
                        .background(
                            color = waveColor,
                            shape = MaterialTheme.shapes.small,
                        ),
                )
            }
            Spacer(Modifier.width(6.dp))
        } else {
            Icon(Icons.Outlined.KeyboardVoice, contentDescription = null)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = when {
                // The first match wins, so transcribing outranks recording, which outranks an
                // earlier take. Reading .value here recomposes the label when a flag changes.
                isTranscribing.value -> "识别中…"
                isRecording.value -> "录音中，松开结束"
                hasRecorded.value -> "再录一次"
                else -> "按住说话"
            },
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
