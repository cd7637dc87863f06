/*
 * Private suspend wrapper that just awaits the supplied coach intro dismissal.
 */
package com.norvotia.followread.ui.player

private suspend fun runDismissCoachIntro(dismissCoachIntro: suspend () -> Unit) {
    dismissCoachIntro()
}
