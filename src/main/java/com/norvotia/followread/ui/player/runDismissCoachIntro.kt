/*
 * Suspends while the given dismiss callback runs, and does nothing else.
 */
package com.norvotia.followread.ui.player

private suspend fun runDismissCoachIntro(dismissFollowAlongCoachIntro: suspend () -> Unit) {
    dismissFollowAlongCoachIntro()
}
