/*
 * Holds a TV receiver's IP address, port and display name.
 */
package com.norvotia.followread.ui.player

data class TvReceiverDevice(
    val ip: String,
    val port: Int,
    val name: String,
)
