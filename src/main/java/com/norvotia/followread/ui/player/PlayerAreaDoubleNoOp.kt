/*
 * A callback that takes a Double and discards it, doing nothing.
 */
package com.norvotia.followread.ui.player

private object PlayerAreaDoubleNoOp : (Double) -> Unit {
    override fun invoke(p1: Double) {}
}
