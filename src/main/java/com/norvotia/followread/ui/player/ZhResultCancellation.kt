/*
 * Cancellation handler for resume that does nothing, so results arriving after cancellation are
 * ignored.
 */
package com.norvotia.followread.ui.player

internal object ZhResultCancellation : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = Unit
}
