/*
 * Starts one async probe for each host number from 1 to 254, appended to the prefix with no
 * separator added. The shared semaphore limits how many probes run at once, and each deferred
 * yields the address or null.
 */
package com.norvotia.followread.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal fun CoroutineScope.scanTvAddresses(
    prefix: String,
    semaphore: Semaphore,
    port: Int,
): List<Deferred<String?>> {
    val tasks = ArrayList<Deferred<String?>>(254)
    for (i in 1..254) {
        val ip = prefix + i
        tasks.add(
            async {
                probeAddress(semaphore, ip, port)
            },
        )
    }
    return tasks
}
