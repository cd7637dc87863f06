/*
 * An empty no-argument callback object; invoking it has no effect.
 */
package com.norvotia.followread.ui.player

private object CastRemoteBottomOverlayNoopLambda : (() -> Unit) {
    override fun invoke() {}
}
