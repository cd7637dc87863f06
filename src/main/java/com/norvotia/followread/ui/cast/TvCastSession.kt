package com.norvotia.followread.ui.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.text.format.Formatter
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.io.use

internal fun getLocalIpOrNull(context: Context): String? {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: return null
    // Missing connection info maps to 0, the value WifiManager reports when no IPv4 address is
    // assigned.
    val rawIp = wifiManager.connectionInfo?.ipAddress ?: 0
    if (rawIp == 0) return null
    return Formatter.formatIpAddress(rawIp)
}

internal fun getRouteLocalIpOrNull(targetHost: String): String? {
    return try {
        DatagramSocket().use { socket ->
            // Connecting a UDP socket sends nothing; it only selects the local address routed to targetHost.
            socket.connect(InetAddress.getByName(targetHost), 18080)
            val ip = socket.localAddress?.hostAddress
            if (ip.isNullOrBlank() || ip == "0.0.0.0") null else ip
        }
    } catch (_: Exception) {
        null
    }
}
