package com.norvotia.followread.ui.player

/**
 * A no-op action object whose invoke does nothing, usable as an empty callback.
 */
private object NoOpUnitAction : () -> Unit {
    override fun invoke() {
    }
}
