/*
 * Singleton zero-argument callback that does nothing when invoked, for any () -> Unit slot.
 */
package com.norvotia.followread.ui.player

internal object ListenUnderstandNoOp : () -> Unit {
    override fun invoke() {}
}
