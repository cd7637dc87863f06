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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvotia.followread.data.PlaybackSettings

/**
 * Vertical list of speed options. A choice updates the view model, closes the panel and bumps the
 * interaction counter.
 */
class SpeedPanelContent(
    private val settings: PlaybackSettings,
    private val viewModel: FollowReadViewModel,
    private val showLandscapeSpeedPanel: MutableState<Boolean>,
    private val controlsInteractionKey: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // SpeedSetClick also closes the panel, so nothing more is needed on dismiss.
        SpeedPanelContent(
            speed = settings.speed,
            onSpeedChange = { SpeedSetClick(viewModel, it, showLandscapeSpeedPanel, controlsInteractionKey)() },
            onDismiss = {},
        )
    }
}

/** Speed options for a panel: a choice is passed to [onSpeedChange] and closes the panel. */
@Composable
fun SpeedPanelContent(
    speed: String,
    onSpeedChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "倍速",
            color = Color.White,
            style = MaterialTheme.typography.titleSmall,
        )
        listOf(
            "0.5" to "0.5×",
            "0.75" to "0.75×",
            "1" to "1×",
            "1.25" to "1.25×",
            "1.5" to "1.5×",
            "2" to "2×",
        ).forEach { (value, label) ->
            // Values are compared with speed as exact strings, so a stored "1.0" would highlight no
            // option. The selected option gets a solid white surface, the others white at 20% alpha.
            val selected = speed == value
            Surface(
                modifier = Modifier.clickable {
                    onSpeedChange(value)
                    onDismiss()
                },
                shape = RoundedCornerShape(12.dp),
                color = if (selected) Color.White else Color.White.copy(alpha = 0.2f),
                content = SpeedLabel(selected, label),
            )
        }
    }
}
