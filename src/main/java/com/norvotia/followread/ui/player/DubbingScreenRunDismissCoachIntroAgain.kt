/*
 * Internal suspend wrapper that just awaits the supplied coach intro dismissal.
 */
package com.norvotia.followread.ui.player

internal suspend fun runDismissCoachIntroAgain(dismissCoachIntro: suspend () -> Unit) {
    dismissCoachIntro()
}
