/*
 * Holds a semaphore permit while probing, returning the address if healthy, else null.
 */
package com.norvotia.followread.ui.player

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun probeAddress(
    semaphore: Semaphore,
    ip: String,
    port: Int,
): String? = semaphore.withPermit {
    ip.takeIf {
        probeTvHealthInFollowAlong(it, port)
    }
}
