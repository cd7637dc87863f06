package com.norvotia.followread.ui.player

/** TV health probe used when checking for a reachable TV receiver. */
internal object ReachableTvProbe : (String, Int) -> Boolean {
    /**
     * As an object, the probe can be passed wherever a (String, Int) -> Boolean is expected.
     */
    override fun invoke(host: String, port: Int): Boolean = probeTvHealthInFollowAlong(host, port)
}
