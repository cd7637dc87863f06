/*
 * Wraps the speed picker in a dark, rounded, width-capped panel; its one parameter has the
 * AnimatedVisibilityScope type that AnimatedVisibility gives its content. Settings, the callback
 * and showSpeedPanel are passed on unchanged to TvRemoteSpeedContent.
 */
package com.norvotia.followread.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvotia.followread.data.PlaybackSettings

/**
 * TV 遥控器设置面板展示内容包装层。
 *
 * 该包装层负责把设置内容挂到表面容器中。
 */
internal class TvRemoteSurfaceContent(
    private val settings: PlaybackSettings,
    private val onSettingsChange: (PlaybackSettings) -> Unit,
    private val showSpeedPanel: MutableState<Boolean>
) : @Composable (AnimatedVisibilityScope) -> Unit {

    /**
     * Modifiers apply in order: the padding comes before the Surface's own background, leaving a
     * 12dp transparent margin, and widthIn then caps the black panel at 220dp, so the whole is at
     * most 244dp wide.
     */
    @Composable
    public override fun invoke(scope: AnimatedVisibilityScope) {
        // 外层使用禁用的 clickable，点击面板本身不触发任何操作。
        Surface(
            modifier = Modifier
                .clickable(enabled = false) {}
                .padding(12.dp)
                .widthIn(max = 220.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.Black.copy(alpha = 0.9f)
        ) {
            // Each composition builds a new TvRemoteSpeedContent from this wrapper's fields and
            // invokes it directly as the Surface content.
            TvRemoteSpeedContent(
                settings = settings,
                onSettingsChange = onSettingsChange,
                showSpeedPanel = showSpeedPanel
            ).invoke()
        }
    }
}
