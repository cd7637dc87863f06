/*
 * Reports whether the TV at the stored host and port answers a health probe, using three attempts
 * with a 700 ms timeout and interval.
 */
package com.norvotia.followread.ui.cast

internal class TvHealthReachableCheck(
    private val host: String,
    private val port: Int,
) : () -> Boolean {
    override fun invoke(): Boolean =
        probeTvHealthInTvCast(
            host = host,
            port = port,
            attempts = 3,
            timeoutMs = 700,
            intervalMs = 700,
        )
}
