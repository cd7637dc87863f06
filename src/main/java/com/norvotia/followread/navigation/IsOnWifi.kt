package com.norvotia.followread.navigation

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** 当前是否 Wi-Fi 传输（蜂窝仍视为「非仅 Wi-Fi」场景）。 */
internal fun isOnWifi(context: Context): Boolean {
    // A missing service, no active network or no capabilities all count as not on Wi-Fi.
    // That blocks picking whenever the connection can't be confirmed.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val net = cm.activeNetwork ?: return false
    val cap = cm.getNetworkCapabilities(net) ?: return false
    return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
}
