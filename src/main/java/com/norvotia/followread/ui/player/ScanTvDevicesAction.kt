/*
 * Scans the local network for TV receivers and publishes them to Compose state.
 * ScanTvDevicesAction sets tvScanRunning around the scan, so the UI can show progress while it
 * runs.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScanTvDevicesAction(private val scope: CoroutineScope, private val context: Context, private val tvScanRunning: MutableState<Boolean>, private val tvDevices: MutableState<List<TvReceiverDevice>>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            tvScanRunning.value = true
            // Port 18080 is fixed here; the found addresses come back wrapped as devices on it.
            val devices = scanTvReceiversInFollowRead(context, 18080)
            tvDevices.value = devices
            tvScanRunning.value = false
        }
    }

}

/** Receivers answering /health on the Wi-Fi /24 subnet, as devices on [port]. */
internal suspend fun scanTvReceiversInFollowRead(context: Context, port: Int): List<TvReceiverDevice> =
    scanTvReceiversInFollowAlong(context, port).map { TvReceiverDevice(ip = it, port = port, name = "TV Receiver") }
