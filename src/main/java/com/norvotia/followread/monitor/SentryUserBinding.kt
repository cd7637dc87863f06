/*
 * Wraps the Sentry user and breadcrumb calls in runCatching, so any exception the SDK throws is
 * discarded instead of reaching the caller.
 */
package com.norvotia.followread.monitor

import io.sentry.Sentry
import io.sentry.protocol.User

/** Binds the user id to Sentry; clear() removes it */
object SentryUserBinding {

    fun bind(userId: Long) {
        runCatching {
            // The numeric user id is sent as its decimal string.
            val user = User().apply { id = userId.toString() }
            Sentry.setUser(user)
        }
    }

    fun clear() {
        runCatching { Sentry.setUser(null) }
    }

    fun breadcrumb(category: String, message: String) {
        runCatching {
            Sentry.addBreadcrumb(message, category)
        }
    }
}
