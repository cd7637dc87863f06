/*
 * Supplies one shared function object that always returns false.
 */
package com.norvotia.followread.ui.player

internal object SegmentAdjustmentViewModelFalseProvider : () -> Boolean {
    override fun invoke(): Boolean = false
}
