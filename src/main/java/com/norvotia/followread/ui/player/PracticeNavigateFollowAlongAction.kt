/*
 * Adapts a navigation callback into a no-argument action that passes null.
 */
package com.norvotia.followread.ui.player

internal class PracticeNavigateFollowAlongAction(
    private val onNavigateToFollowAlong: (Int?) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onNavigateToFollowAlong(null)
    }
}
