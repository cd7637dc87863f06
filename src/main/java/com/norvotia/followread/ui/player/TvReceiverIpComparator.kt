/*
 * Uses the wrapped comparator first and breaks its ties by comparing ips as strings, so "10" sorts
 * before "9".
 */
package com.norvotia.followread.ui.player

private class TvReceiverIpComparator(
    private val first: Comparator<TvReceiverDevice>,
) : Comparator<TvReceiverDevice> {
    override fun compare(a: TvReceiverDevice, b: TvReceiverDevice): Int {
        val lastHost = first.compare(a, b)
        return if (lastHost == 0) compareValues(a.ip, b.ip) else lastHost
    }
}
