/*
 * Fills a lazy list with one outlined button per discovered TV receiver, labelled with the device
 * name followed by its IP and port in parentheses. Tapping a button hands that device, the local
 * player, the cast session and every shared piece of screen state to a TvDeviceCastClick handler.
 * Because the same MutableState objects go to every handler, any state a cast updates is seen by
 * the screen that owns them. All buttons are disabled together while the preloading flag is true,
 * so a second device cannot be picked during a preload.
 */
package com.norvotia.followread.ui.cast

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings

import kotlinx.coroutines.CoroutineScope

internal class TvDeviceListContent(
    private val tvDevices: MutableState<List<TvReceiverDevice>>,
    private val tvPreloading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val playUrlForTvCast: String?,
    private val context: Context,
    private val tvCastSession: TvCastSession,
    private val materialPublicId: String,
    private val source: TvCastSource,
    private val segments: List<Segment>,
    private val totalMsInit: Long,
    private val settings: PlaybackSettings,
    private val castStatus: MutableState<String>,
    private val tvCastSecretInput: MutableState<String>,
    private val textDisplayMode: MutableState<Int>,
    private val castSegmentIndex: MutableState<Int>,
    private val coreAnalysis: MutableState<CoreAnalysisResponse?>,
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
    private val tvCastingConnected: MutableState<Boolean>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val tvRemotePositionAnchorMs: MutableState<Long>,
    private val tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    private val tvRemoteProgressTick: MutableState<Int>,
) : (LazyListScope) -> Unit {
    /**
     * The device list is read once per call, so every item lambda indexes into that one list
     * rather than into a list that arrives later.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        val devices = tvDevices.value
        // With a null key, items are identified by position, so reordering the device list moves
        // item state with the index, not with the device.
        lazyListScope.items(
            count = devices.size,
            key = null,
            contentType = { _ -> null }
        ) { index ->
            val dev = devices[index]
            // Each button builds its own click handler that captures its own device, so the only
            // difference between the handlers is which receiver they target.
            OutlinedButton(
                // Starts casting to the selected device
                onClick = TvDeviceCastClick(
                    scope,
                    dev,
                    exoPlayer,
                    playUrlForTvCast,
                    context,
                    tvCastSession,
                    materialPublicId,
                    source,
                    segments,
                    totalMsInit,
                    settings,
                    castStatus,
                    tvPreloading,
                    tvCastSecretInput,
                    textDisplayMode,
                    castSegmentIndex,
                    coreAnalysis,
                    tvRemoteSettings,
                    tvCastingConnected,
                    lastTvIsPlaying,
                    tvRemotePositionAnchorMs,
                    tvRemotePositionAnchorAtElapsed,
                    tvRemoteProgressTick,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                enabled = !tvPreloading.value,

            ) {
                Text("${dev.name} (${dev.ip}:${dev.port})")
            }
        }
    }
}
