/*
 * Click handler that does nothing when invoked and changes no state.
 */
package com.norvotia.followread.ui.cast

internal object OverlayNoOp4 : () -> Unit {
    override fun invoke() = Unit
}
