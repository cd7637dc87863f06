package com.norvotia.followread.ui.player

/**
 * Does nothing when invoked, and one shared instance serves every caller.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
