package com.norvotia.followread.ui.cast

import kotlin.comparisons.compareValues

internal class TvReceiverIpTieBreaker<T>(private val delegate: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val delegateCompare = delegate.compare(o1, o2)
        if (delegateCompare != 0) return delegateCompare

        // Reached only on delegate ties, and throws ClassCastException unless both items are
        // TvReceiverDevice.
        val first = o1 as TvReceiverDevice
        val second = o2 as TvReceiverDevice
        return compareValues(first.ip, second.ip)
    }
}
