/*
 * Draws a small volume panel with a title, a slider from 0 to 1, a percentage label and a close
 * button. The slider and label both read landscapeVolume. VolumeSliderChangeLambda writes each new
 * value to that state and to the player, and the panel redraws from the state. Both the slider and
 * the close button increase controlsInteractionKey. The close button also sets
 * showLandscapeVolumePanel to false.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

/** 横屏音量面板 */
@Composable
fun VolumeControls(landscapeVolume: MutableState<Float>, exoPlayer: ExoPlayer, controlsInteractionKey: MutableState<Int>, showLandscapeVolumePanel: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text = "音量", style = MaterialTheme.typography.titleSmall, color = Color.White)
        val volumeValue = landscapeVolume.value
        // New handler objects are built on each recomposition. They keep no state of their own,
        // only the references passed in.
        Slider(value = volumeValue, onValueChange = VolumeSliderChangeLambda(exoPlayer, landscapeVolume, controlsInteractionKey), valueRange = 0f..1f, modifier = Modifier.width(140.dp), colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White.copy(alpha = 0.8f), inactiveTrackColor = Color.White.copy(alpha = 0.3f)))
            // Cuts off the fraction instead of rounding, so 0.736 shows as 73%.
            Text(text = "${(landscapeVolume.value * 100).toInt()}%", style = MaterialTheme.typography.labelMedium, color = Color.White)
        // 关闭按钮
        Surface(modifier = Modifier.clickable(onClick = VolumeHideLambda(exoPlayer, landscapeVolume, showLandscapeVolumePanel, controlsInteractionKey)), shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.2f)) {
            Text(text = "关闭", style = MaterialTheme.typography.labelMedium, color = Color.White, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
        }
    }
}
