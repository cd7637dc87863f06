/*
 * Draws a 28 dp white icon for the last known TV playback state: a pause icon while the TV is
 * playing, a play icon otherwise.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class TvPlayPauseIcon(
    private val lastTvIsPlaying: Boolean?,
) {

    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (lastTvIsPlaying == true) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (lastTvIsPlaying == true) "暂停" else "播放",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }

}
