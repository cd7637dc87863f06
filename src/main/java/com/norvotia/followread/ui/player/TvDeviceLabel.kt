/*
 * Renders a TV receiver as one text line showing its name, IP and port.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TvDeviceLabel(private val device: TvReceiverDevice) {
    @Composable
operator fun invoke() {
    Text(
        "${device.name} (${device.ip}:${device.port})",
    )
}
}
