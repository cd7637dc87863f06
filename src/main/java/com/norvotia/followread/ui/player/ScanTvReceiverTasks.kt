/*
 * Starts one async probe of a single port for each host 1 to 254 under an address prefix, with a
 * semaphore limiting how many run at once.
 */
package com.norvotia.followread.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun CoroutineScope.scanTvReceiverTasks(
    prefix: String,
    semaphore: Semaphore,
    port: Int,
): List<Deferred<TvReceiverDevice?>> =
    (1..254).map { host ->
        val ip = "$prefix$host"
        async {
            semaphore.withPermit {
                if (probeTvHealthInFollowAlong(ip, port)) {
                    TvReceiverDevice(
                        ip = ip,
                        port = port,
                        name = "TV Receiver",
                    )
                } else {
                    // Hosts that fail the probe yield null, so callers must drop nulls after
                    // awaiting.
                    null
                }
            }
        }
    }
