/*
 * Receiver found by scanTvReceiverTasks; equality compares ip, port and name.
 */
package com.norvotia.followread.ui.cast

internal data class TvReceiverDevice(
    val ip: String,
    val port: Int,
    val name: String
)
