/*
 * Renders the TV loop settings panel as a heading, one tappable surface per loop option, and a
 * dismiss button. Each option pair is read as (value, label). The value is compared with selected
 * to choose the fill and text colours, and the label is what is shown.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import com.norvotia.followread.data.PlaybackSettings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Text colour flips with selection: black on the solid white fill of the chosen option, and white
 * on the translucent fill of the others.
 */
@Composable
private fun LoopOptionLabel(
    selected: Boolean,
    label: String,
) {
    Text(
        text = label,
        color = if (selected) Color.Black else Color.White,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/** The TV loop settings: one option per loop mode (the chosen one filled white) and a done button. */
@Composable
internal fun LoopSettingsContent(
    onDismissTvPlaybackSettings: () -> Unit,
    loopOptions: List<Pair<String, String>>,
    selected: String,
    onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    tvRemoteSettings: PlaybackSettings,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = "循环模式", color = Color.White, style = MaterialTheme.typography.titleSmall)
        // Tapping an option hands onTvRemoteSettingsChange, the current tvRemoteSettings and this
        // option's value to TvSettingsValueChange, and the tap itself does not close the panel.
        loopOptions.forEach { (value, label) ->
            Surface(
                modifier = Modifier.clickable(onClick = TvSettingsValueChange(onTvRemoteSettingsChange, tvRemoteSettings, value)),
                shape = RoundedCornerShape(12.dp),
                color = if (value == selected) Color.White else Color.White.copy(alpha = 0.2f),
            ) { LoopOptionLabel(value == selected, label) }
        }
        TextButton(onClick = onDismissTvPlaybackSettings) { Text(text = "完成", color = Color.White) }
    }
}
