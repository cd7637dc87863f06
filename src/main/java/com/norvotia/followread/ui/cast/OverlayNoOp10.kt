/*
 * Click handler that does nothing when invoked and changes no state.
 */
package com.norvotia.followread.ui.cast

internal object OverlayNoOp10 : () -> Unit {
    override fun invoke() = Unit
}
