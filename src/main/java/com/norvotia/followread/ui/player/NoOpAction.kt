/*
 * Shared singleton callback that does nothing when invoked.
 */
package com.norvotia.followread.ui.player

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
