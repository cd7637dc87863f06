/*
 * A private function object that does nothing, for any spot needing a no-argument callback.
 */
package com.norvotia.followread.ui.player

private object CastRemoteBottomOverlayEmptyLambda : (() -> Unit) {
    override fun invoke() {}
}
