/*
 * Calls the given suspend dismiss callback once and adds no other behavior.
 */
package com.norvotia.followread.ui.player

private suspend fun dismissCoachIntroStep38(dismissFollowReadCoachIntro: suspend () -> Unit) {
    dismissFollowReadCoachIntro()
}
