/*
 * Singleton zero-argument callback whose invocation does nothing and returns Unit.
 */
package com.norvotia.followread.ui.player

internal object SegmentAdjustmentNoOp : () -> Unit {
    override fun invoke() = Unit
}
