/*
 * Draws the TV remote settings card, a rounded, nearly opaque black surface with capped width. It
 * hosts TvRemoteOptions, handing it the visibility state, current settings, change callback and
 * loop choices the card was built with.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvotia.followread.data.PlaybackSettings

internal class TvRemoteSettingsCard(
    private val showTvPlaybackSettingsState: MutableState<Boolean>,
    private val tvRemoteSettings: PlaybackSettings,
    private val onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    private val loopOptions: List<Pair<String, String>>,
    private val loopSelected: String,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Padding comes before widthIn, so the 12dp margin sits outside the 300dp cap and outside
        // the surface background, giving at most 324dp in total.
        Surface(
            modifier = Modifier
                .padding(12.dp)
                .widthIn(max = 300.dp)
                .wrapContentWidth(Alignment.End)
                .clickable(enabled = false) {},
            shape = RoundedCornerShape(16.dp),
            color = Color.Black.copy(alpha = 0.9f)
        ) {
            // The constructor values are forwarded unchanged, so the card adds layout but keeps no
            // state of its own.
            TvRemoteOptions(
                showTvPlaybackSettingsState = showTvPlaybackSettingsState,
                tvRemoteSettings = tvRemoteSettings,
                onTvRemoteSettingsChange = onTvRemoteSettingsChange,
                loopOptions = loopOptions,
                loopSelected = loopSelected
            )
        }
    }
}
