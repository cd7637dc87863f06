package com.norvotia.followread.ui.player

/**
 * Stateless predicate that always answers false, so one shared instance suffices.
 */
private object AlwaysFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
