/*
 * Maps a lazy-list index to the key of the device at that position in the list it was given.
 */
package com.norvotia.followread.ui.cast

internal class TvDeviceItemKey(
    private val key: (TvReceiverDevice) -> Any?,
    private val items: List<TvReceiverDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
