/*
 * A function object that takes no arguments and always returns true.
 */
package com.norvotia.followread.ui.player

internal object SegmentAdjustmentTrue : () -> Boolean {

    override fun invoke(): Boolean = true
}
