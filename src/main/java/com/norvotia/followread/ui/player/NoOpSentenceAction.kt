/*
 * Provides a sentence action that does nothing when invoked.
 */
package com.norvotia.followread.ui.player

internal object NoOpSentenceAction : () -> Unit {
    override fun invoke() = Unit
}
