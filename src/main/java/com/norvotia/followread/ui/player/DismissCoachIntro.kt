/*
 * Suspending wrapper that only awaits the given dismissal callback.
 */
package com.norvotia.followread.ui.player

private suspend fun dismissCoachIntro(dismissFollowAlongCoachIntro: suspend () -> Unit) {
    dismissFollowAlongCoachIntro()
}
