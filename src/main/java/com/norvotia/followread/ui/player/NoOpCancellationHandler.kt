/*
 * Cancellation callback for continuation resume that ignores the cancellation cause.
 */
package com.norvotia.followread.ui.player

object NoOpCancellationHandler : (Throwable) -> Unit {

    override fun invoke(cause: Throwable) {
        // No-op
    }
}
