/*
 * Builds the speed picker body: a white title, then six clickable chips spaced 8dp apart, each
 * showing its label and filled white when it matches the current speed. Clicking a chip sends
 * onSettingsChange a settings copy carrying that chip's speed string, then sets the caller-owned
 * showSpeedPanel state to false. Because settings is captured at construction, the copy keeps
 * every other field from that snapshot.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvotia.followread.data.PlaybackSettings

/**
 * TV 遥控器倍速面板内容构建类。
 */
internal class TvRemoteSpeedContent(
    private val settings: PlaybackSettings,
    private val onSettingsChange: (PlaybackSettings) -> Unit,
    private val showSpeedPanel: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    public override fun invoke() {
        // 内容区使用竖向排布，依次列出各速度档位。
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "倍速",
                color = Color.White,
                style = MaterialTheme.typography.titleSmall
            )
            // In each pair the first string is what gets written into settings.speed and compared
            // against it, and the second is only the visible text.
            listOf(
                "0.5" to "0.5×",
                "0.75" to "0.75×",
                "1" to "1×",
                "1.25" to "1.25×",
                "1.5" to "1.5×",
                "2" to "2×"
            ).forEach { (value, label) ->
                val selected = settings.speed == value
                // Selection is exact string equality, so a stored speed of "1.0" highlights none
                // of the chips, while "1" highlights only the 1× chip.
                Surface(
                    modifier = Modifier
                        .clickable {
                            // 点击即写回设置并关闭面板。
                            onSettingsChange(settings.copy(speed = value))
                            showSpeedPanel.value = false
                        },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Color.White else Color.White.copy(alpha = 0.2f)
                ) {
                    // 每个档位标签由 SpeedOptionLabel 构建。
                    SpeedOptionLabel(selected = selected, label = label).invoke()
                }
            }
        }
    }
}
