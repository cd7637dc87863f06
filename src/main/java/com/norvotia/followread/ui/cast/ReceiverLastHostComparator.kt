package com.norvotia.followread.ui.cast

import java.util.Comparator

// Sorts the last used receiver (matching host and port) first.
internal class ReceiverLastHostComparator(
    private val lastHost: String,
    private val lastPort: Int,
) : Comparator<TvReceiverDevice> {
    /**
     * false sorts before true, so an exact host-and-port match ranks first. All other receivers
     * compare equal.
     */
    override fun compare(
        a: TvReceiverDevice,
        b: TvReceiverDevice,
    ): Int =
        compareValues(
            a.ip != lastHost || a.port != lastPort,
            b.ip != lastHost || b.port != lastPort,
        )
}
