/*
 * Draws the TV loop-settings panel as a rounded, nearly opaque black surface and passes the loop
 * options, current selection, dismiss callback and settings straight to LoopSettingsContent. The
 * class only holds its constructor values, all read-only, and invoke rebuilds the surface from
 * them each time it is composed. New options, a new selection or new settings therefore reach the
 * panel only through a new instance.
 */
package com.norvotia.followread.ui.player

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

/**
 * The loopOptions pairs and loopSelected are handed over unchanged; LoopSettingsContent decides
 * how they are shown and matched.
 */
private class TvSettingsVisibilityContent(
    private val onDismissTvPlaybackSettings: () -> Unit,
    private val loopOptions: List<Pair<String, String>>,
    private val loopSelected: String,
    private val onTvRemoteSettingsChange: (PlaybackSettings) -> Unit,
    private val tvRemoteSettings: PlaybackSettings,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        // Padding comes before widthIn, so the 300dp cap applies inside the 12dp padding, giving
        // at most 324dp overall; wrapContentWidth(Alignment.End) then aligns narrower content to
        // the end edge.
        Surface(
            modifier =
                Modifier
                    .clickable(enabled = false) {}
                    .padding(12.dp)
                    .widthIn(max = 300.dp)
                    .wrapContentWidth(Alignment.End),
            shape = RoundedCornerShape(16.dp),
            color = Color.Black.copy(alpha = 0.9f),
            content = {
                LoopSettingsContent(
                    onDismissTvPlaybackSettings = onDismissTvPlaybackSettings,
                    loopOptions = loopOptions,
                    selected = loopSelected,
                    onTvRemoteSettingsChange = onTvRemoteSettingsChange,
                    tvRemoteSettings = tvRemoteSettings,
                )
            },
        )
    }
}
