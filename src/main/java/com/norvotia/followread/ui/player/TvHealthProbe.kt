/*
 * Function-object form of probeTvHealthInFollowAlong that passes the address and port through
 * unchanged.
 */
package com.norvotia.followread.ui.player

internal object TvHealthProbe : (String, Int) -> Boolean {
    override fun invoke(ip: String, port: Int): Boolean = probeTvHealthInFollowAlong(ip, port)
}
