/*
 * Maps a receiver device to its ip, given back as a CharSequence.
 */
package com.norvotia.followread.ui.player

private object TvReceiverIp : (TvReceiverDevice) -> CharSequence {
    override fun invoke(it: TvReceiverDevice): CharSequence = it.ip
}
