package com.norvotia.followread.ui.player

/**
 * Does nothing when invoked, and fits anywhere a () -> Unit callback is required.
 */
internal class NoOpAction : () -> Unit {

    public override fun invoke() {}
}
