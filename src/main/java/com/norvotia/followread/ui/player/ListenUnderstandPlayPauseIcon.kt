/*
 * Draws the play/pause button icon at 28dp in white. It shows the pause icon and the 暂停
 * description while playing, and the play icon and 播放 otherwise. The playing flag comes from the
 * TV state while TV remote control is active, and from local UI state in every other case.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 播放/暂停按钮图标：TV 遥控时按电视端状态显示，否则按本地播放状态。 */
@Composable
internal fun ListenUnderstandPlayPauseIcon(
    tvRemoteActive: Boolean,
    lastTvIsPlaying: Boolean?,
    uiState: State<FollowReadUiState>,
) {
    val playing =
        if (tvRemoteActive) {
            // A null lastTvIsPlaying shows the play icon, because only true counts as playing.
            lastTvIsPlaying == true
        } else {
            uiState.value.isPlaying
        }
    Icon(
        imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = if (playing) "暂停" else "播放",
        modifier = Modifier.size(28.dp),
        tint = Color.White,
    )
}
