/*
 * Draws the TV playback settings panel as a rounded, nearly opaque black card and fills it with
 * the panel body built from the same five values. The class only holds the callbacks and the
 * current settings. Each composition creates a fresh FollowReadCastRemoteOverlayLambda4_1_10_2
 * from them and invokes it at once as the card's content.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norvotia.followread.data.PlaybackSettings

internal class FollowReadCastRemoteOverlayLambda4_1_10(
    private val onDismissTvPlaybackSettings: () -> Unit,
    private val loopOptions: List<Pair<String, String>>,
    private val loopSelected: String,
    private val onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    private val tvRemoteSettings: PlaybackSettings,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // clickable(enabled = false) with the no-op handler gives the card a click modifier whose
        // handler never runs. The 12 dp padding sits outside the 300 dp width cap.
        // wrapContentWidth(Alignment.End) lets the card be narrower than that space and pushes it
        // to the end side.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.Black.copy(alpha = 0.9f),
            modifier = Modifier
                .padding(12.dp)
                .widthIn(max = 300.dp)
                .wrapContentWidth(Alignment.End)
                .clickable(enabled = false, onClick = DisabledSettingsSurfaceClick),
            content = {
                FollowReadCastRemoteOverlayLambda4_1_10_2(
                    onDismissTvPlaybackSettings,
                    loopOptions,
                    loopSelected,
                    onTvRemoteSettingsChange,
                    tvRemoteSettings,
                )()
            },
        )
    }
}
