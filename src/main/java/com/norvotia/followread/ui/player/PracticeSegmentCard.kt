/*
 * Draws one practice-list card: a row with the numbered sentence text and a play/pause toggle, and
 * a row with the loop-point button and, only while this sentence plays, a pass counter. The card
 * keeps no state of its own. Everything it shows comes in as parameters, and each tap goes
 * straight back out through onPlayPause or onSetLoopPoint.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvotia.followread.api.models.Segment

/**
 * One sentence of the practice list: number and text, play/pause, "set as loop point", and while it
 * plays the loop count against the target (a target of 0 means endless).
 */
@Composable
internal fun PracticeSegmentCard(
    segment: Segment,
    index: Int,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onSetLoopPoint: () -> Unit,
    currentLoopCount: Int,
    targetLoopCount: Int,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // index is zero-based, so index 0 shows as "1.". The weight lets long text wrap
                // and keeps the play button at the right edge.
                Text("${index + 1}. ${segment.text}", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                IconButton(onClick = onPlayPause) {
                    // The icon and its accessibility description both switch on isPlaying, so a
                    // screen reader announces the action the tap will perform.
                    Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (isPlaying) "暂停" else "播放")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onSetLoopPoint) { Text("设为循环点") }
                // The weighted spacer pushes the pass counter to the far right of the row.
                Spacer(Modifier.weight(1f))
                if (isPlaying) {
                    // The shown pass is currentLoopCount + 1. With 2 and a target of 5 the label
                    // reads 第 3/5 遍. With a target of 0 or less it reads only 第 3 遍.
                    Text(
                        if (targetLoopCount > 0) "第 ${currentLoopCount + 1}/$targetLoopCount 遍" else "第 ${currentLoopCount + 1} 遍",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
