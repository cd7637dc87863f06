package com.norvotia.followread.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Create 254 probe tasks for one subnet prefix. Each task acquires semaphore before network probe. */
internal fun CoroutineScope.createTvProbeTasks(
    prefix: String,
    semaphore: Semaphore,
    port: Int
): List<Deferred<String?>> =
    (1..254).map { lastOctet ->
        val ip = "$prefix$lastOctet"
        // With prefix "192.168.1." the tasks cover .1 through .254; all start at once.
        async {
            // The semaphore limits how many probes run concurrently.
            semaphore.withPermit {
                // Null when the probe reports no healthy TV.
                if (probeTvHealthInFollowAlong(ip, port)) ip else null
            }
        }
    }
