package com.norvotia.followread.ui.cast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

// Starts one probe per host address 1..254 under the given prefix; the semaphore limits concurrent probes.
internal fun CoroutineScope.scanTvReceiverTasks(
    prefix: String,
    semaphore: Semaphore,
    port: Int
): List<Deferred<TvReceiverDevice?>> {
    return (1..254).map { host ->
        val ip = "$prefix$host"
        async {
            // Acquired inside each task, so all 254 tasks start at once but only as many probes as
            // there are permits run together.
            semaphore.acquire()
            try {
                if (probeTvHealthInTvCast(ip, port)) {
                    TvReceiverDevice(ip = ip, port = port, name = "句刻TV端")
                } else {
                    null
                }
            } finally {
                // Released even when the probe throws or is cancelled.
                semaphore.release()
            }
        }
    }
}
