/*
 * Draws a dark rounded panel with a title and six speed choices, each tied to a fixed string
 * value. Each row compares its value with the current speed to decide its highlight. Tapping a row
 * hands the change callback a copy of the settings with only the speed replaced, then writes false
 * to the shared flag so the panel closes. Being an extension on AnimatedVisibilityScope, it can
 * only be called inside an animated visibility block.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norvotia.followread.data.PlaybackSettings

@Composable
internal fun AnimatedVisibilityScope.SpeedPanelVisibilityContent(
    tvRemoteSettings: PlaybackSettings,
    onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    showTvSpeedPanel: MutableState<Boolean>,
) {
    // Width is capped at 220 dp, and the 0.9 alpha leaves whatever is behind the panel faintly
    // visible.
    Surface(
        modifier = Modifier
            .padding(12.dp)
            .widthIn(max = 220.dp)
            .clickable(enabled = false) {},
        shape = RoundedCornerShape(16.dp),
        color = Color.Black.copy(alpha = 0.9f),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "\u500d\u901f",
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
            )
            // Each pair holds the string stored in the settings and the label shown, which is that
            // string with a multiplication sign appended.
            for ((value, label) in listOf(
                "0.5" to "0.5\u00d7",
                "0.75" to "0.75\u00d7",
                "1" to "1\u00d7",
                "1.25" to "1.25\u00d7",
                "1.5" to "1.5\u00d7",
                "2" to "2\u00d7",
            )) {
                // Plain string equality, so a stored speed of "1.0" or "1.00" highlights no row,
                // and only an exact "1" selects the 1× row.
                val selected = tvRemoteSettings.speed == value
                // The click handler is remembered under the callback, the settings and the value,
                // so a new lambda is built whenever any of them changes and the copy never starts
                // from stale settings.
                Surface(
                    modifier = Modifier.clickable(
                        onClick = remember(onTvRemoteSettingsChange, tvRemoteSettings, value) {
                            {
                                onTvRemoteSettingsChange(tvRemoteSettings.copy(speed = value))
                                // Runs after the callback, so the panel closes only once the new
                                // settings have been handed off.
                                showTvSpeedPanel.value = false
                            }
                        },
                    ),
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Color.White else Color.White.copy(alpha = 0.2f),
                ) {
                    Text(
                        label,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = if (selected) Color.Black else Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
