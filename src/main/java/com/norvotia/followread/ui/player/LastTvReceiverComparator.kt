/*
 * Sorts TV receivers so the one whose ip and port both match the remembered ones comes first.
 */
package com.norvotia.followread.ui.player

private class LastTvReceiverComparator(
    private val lastHost: String,
    private val lastPort: Int,
) : Comparator<TvReceiverDevice> {
    /**
     * A match negates to false, and false sorts before true; all non-matches compare equal.
     */
    override fun compare(a: TvReceiverDevice, b: TvReceiverDevice): Int =
        compareValues(
            !(a.ip == lastHost && a.port == lastPort),
            !(b.ip == lastHost && b.port == lastPort),
        )
}
