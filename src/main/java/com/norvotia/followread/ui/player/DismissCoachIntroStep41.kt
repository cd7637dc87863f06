/*
 * Same shape as its sibling: awaits the passed suspend callback exactly once.
 */
package com.norvotia.followread.ui.player

private suspend fun dismissCoachIntroStep41(dismissFollowReadCoachIntro: suspend () -> Unit) {
    dismissFollowReadCoachIntro()
}
