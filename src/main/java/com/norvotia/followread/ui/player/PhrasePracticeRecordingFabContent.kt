/*
 * Renders the inside of the hold-to-record button as one centered row: an animated three-bar meter
 * while recording is active, otherwise a microphone icon, then a one-line status label. The
 * graphic depends only on recordingActive, while the label depends only on the other three flags.
 * All bar heights come from one looping phase value that the transition keeps advancing.
 */
package com.norvotia.followread.ui.player

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.PhrasePracticeRecordingFabContent(
    recordingActive: Boolean,
    isTranscribing: Boolean,
    isRecording: Boolean,
    hasRecorded: Boolean,
) {
    val infinite = rememberInfiniteTransition(label = "record_wave")
    // wavePhase rises linearly from 0 to 1 every 700 ms and then jumps back to 0, so each bar
    // grows steadily and then drops sharply.
    val wavePhase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "wave_phase",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (recordingActive) {
            repeat(3) { index ->
                val base = 10.dp + ((index + 1) * 2).dp
                // Each bar runs 0.2 of a cycle ahead of the one before, and the wrapped phase maps
                // to a factor from 0.55 to 1.45. For example, at phase 0.9 the middle bar gets
                // (1.1 % 1) = 0.1, giving a factor of 0.64, so its 14 dp becomes about 9 dp.
                val heightFactor = 0.55f + (((wavePhase + index * 0.2f) % 1f) * 0.9f)
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(base * heightFactor)
                        .padding(end = 2.dp)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onError.copy(alpha = 0.95f),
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
                isTranscribing -> "识别中…"
                isRecording -> "录音中，松开结束"
                hasRecorded -> "再录一次"
                else -> "按住说话"
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
