package com.norvotia.followread.ui.player

/**
 * Shared stateless callback that does nothing, for slots that need a non-null action.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
