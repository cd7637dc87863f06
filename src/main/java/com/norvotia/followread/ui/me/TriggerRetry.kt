package com.norvotia.followread.ui.me

/**
 * Calls the given retry callback once, directly, inside the calling coroutine.
 */
private suspend fun triggerRetry(onRetryLoadUser: () -> Unit) {
    onRetryLoadUser()
}
