/*
 * Object that returns its Int argument unchanged, usable as an (Int) -> Int function.
 */
package com.norvotia.followread.ui.cast

internal object SpeedPanelExitOffset : (Int) -> Int {
    override fun invoke(i: Int): Int = i
}
